package seltato;

/**
 * A JSON text that cannot be parsed, or a JSON value that is missing or of another type than the
 * one asked for. Unchecked: the readers catch it around the getters, which most callers use freely.
 */
public class JsonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonException(String message) {
		super(message);
	}

	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
