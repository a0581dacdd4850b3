package seltato;

/**
 * A JSON value that has another type than the one the reader asked for.
 */
public class JsonTypeException extends JsonException {

	private static final long serialVersionUID = 1L;

	public JsonTypeException(String message) {
		super(message);
	}
}
