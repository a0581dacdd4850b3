package seltato;

/**
 * An operation that the current state of an object does not allow.
 */
public class InvalidStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}
}
