package seltato;

/**
 * A failure of a REST or page request. The code is the HTTP status of the answer, or an error
 * code of the client protocol (then the answer's status is 500); the entity is the item the
 * error is about, the parameters fill the localized text of the code.
 */
public class RestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final Object errorEntity;
	private final String[] params;

	public RestException(String message) {
		this(message, 500, null, null, null);
	}

	public RestException(String message, Throwable cause) {
		this(message, 500, null, null, cause);
	}

	public RestException(String message, int code) {
		this(message, code, null, null, null);
	}

	public RestException(String message, int code, Throwable cause) {
		this(message, code, null, null, cause);
	}

	public RestException(String message, int code, Object errorEntity) {
		this(message, code, errorEntity, null, null);
	}

	public RestException(String message, int code, String[] params, Throwable cause) {
		this(message, code, null, params, cause);
	}

	public RestException(String message, int code, Object errorEntity, String[] params, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.errorEntity = errorEntity;
		this.params = params;
	}

	/** @return the code if it is an HTTP status, else 500. */
	public int getStatusCode() {
		return code >= 100 && code <= 599 ? code : 500;
	}

	public int getErrorCode() {
		return code;
	}

	public int getDetailCode() {
		return code;
	}

	public int getCode() {
		return code;
	}

	public Object getErrorEntity() {
		return errorEntity;
	}

	/**
	 * @param localized whether the localized text of the error code is wanted
	 * @param language the language of the localized text
	 * @return the localized text of the error code with its parameters where the bundles hold one,
	 *         else the message
	 */
	public String getMessageText(boolean localized, String language) {
		if (localized && code > 599) {
			String text = ButtonTexts.getText(language, code, params);
			if (!text.equals(String.valueOf(code)))
				return text;
		}
		return getMessage();
	}

	/** The same text as {@link #getMessageText(boolean, String)}. */
	public String formatMessage(boolean localized, String language) {
		return getMessageText(localized, language);
	}
}
