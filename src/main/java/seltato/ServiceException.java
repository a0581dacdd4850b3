package seltato;

/**
 * A failure of a service of the server. The code is the error or status code that the
 * thrower gives (0 if none); the front controllers pass it on to the client.
 */
public class ServiceException extends Exception implements ErrorCodeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ServiceException(String message) {
		this(0, message, null);
	}

	public ServiceException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public ServiceException(int code, String message) {
		this(code, message, null);
	}

	/**
	 * @param remainingTries the tries left for a PIN or password, which the message tells the user
	 */
	public ServiceException(int code, String message, int remainingTries) {
		this(code, message, null);
	}

	public ServiceException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}

	public int getStatusCode() {
		return code;
	}

	public int getCode() {
		return code;
	}
}
