package seltato;

/**
 * The answer of the ID service to a request for an authentication session: the session, or the
 * error (its code and message) that kept the service from creating it.
 */
public class AuthSession {

	private final SessionData sessionData;
	private final boolean error;
	private final String errorMessage;
	private final Integer errorCode;

	public AuthSession(SessionData sessionData, boolean error, String errorMessage, Integer errorCode) {
		this.sessionData = sessionData;
		this.error = error;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	public SessionData getSessionData() { return sessionData; }
	public boolean hasError() { return error; }
	public String getErrorMessage() { return errorMessage; }
	public Integer getError() { return errorCode; }
}
