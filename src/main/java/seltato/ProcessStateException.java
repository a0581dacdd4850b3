package seltato;

/**
 * A remote process (identification, signature) that is in a state which does not allow the
 * requested step; carries the error code of the remote service.
 */
public class ProcessStateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public ProcessStateException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getStatusCode() {
		return errorCode;
	}
}
