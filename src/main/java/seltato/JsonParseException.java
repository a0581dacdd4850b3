package seltato;

/**
 * A text that is not valid JSON; the message names the position of the fault.
 */
public class JsonParseException extends JsonException {

	private static final long serialVersionUID = 1L;

	public JsonParseException(String message) {
		super(message);
	}
}
