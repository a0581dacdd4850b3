package seltato;

/**
 * The localized names and texts of the workflow, by their message IDs in the language bundles.
 */
public final class ActionTypeNames {

	private ActionTypeNames() {
	}

	/** The text of the message in the language, or null when the bundles hold none. */
	public static String getLocalizedString(String messageId, String language, Long userId) {
		String text = LocalizedMessages.getMessage(messageId, language, false);
		return StringUtils.isEmpty(text) ? null : text;
	}
}
