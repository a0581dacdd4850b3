package seltato;

/**
 * A failed call of the Microsoft Graph API, with an error code of this server (2: the API limits
 * the number of calls).
 */
public class GraphApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public GraphApiException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
