package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The localized texts of the user interface and of messages, by their 8-digit IDs, from the
 * language bundles of {@link LocalizedMessages}. Parameters fill the variables {0}, {1}, ... of a
 * text. A text that the bundles do not hold is given as its ID. Without a language the default
 * locale's language is used.
 */
public final class ButtonTexts {

	private ButtonTexts() {
	}

	/**
	 * @param language the language code, e.g. "de"
	 * @param id the ID of the text
	 * @param params the values of the variables {0}, {1}, ...
	 * @return the text, or the ID if the bundles hold no text for it
	 */
	public static String getText(String language, int id, String[] params) {
		String key = String.format("%08d", id);
		Map<String, String> tags = new HashMap<>();
		if (params != null)
			for (int i = 0; i < params.length; i++)
				tags.put(String.valueOf(i), params[i]);
		String text = LocalizedMessages.getMessageWithTags(key, tags,
				language != null ? language : Locale.getDefault().getLanguage(), false, null);
		return StringUtils.isEmpty(text) ? String.valueOf(id) : text;
	}

	public static String getText(String language, int id) {
		return getText(language, id, null);
	}

	public static String getText(int id, String... params) {
		return getText(null, id, params);
	}

	public static String get(int id) {
		return getText(null, id, null);
	}

	public static String get(String language, int id) {
		return getText(language, id, null);
	}

	public static String translate(String language, int id) {
		return getText(language, id, null);
	}

	public static String format(int id, String... params) {
		return getText(null, id, params);
	}

	public static String formatText(int id, String... params) {
		return getText(null, id, params);
	}

	public static String getMessage(int id, String... params) {
		return getText(null, id, params);
	}

	/** @param bundle the language code that {@link #getBundle(Locale)} gives */
	public static String getMessage(String bundle, int id) {
		return getText(bundle, id, null);
	}

	/** @return the language code of the locale, which selects the texts of that language */
	public static String getBundle(Locale locale) {
		return locale == null ? null : locale.getLanguage();
	}
}
