package seltato;

/**
 * Thrown when a request refers to a session that has timed out or no longer exists.
 */
public class SessionExpiredException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public SessionExpiredException(String message) {
		super(message);
	}
}
