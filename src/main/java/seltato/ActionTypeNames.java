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

	/** The text of the message ID in the language, or null. */
	public static String getText(String messageId, String language, Long orgId) {
		return getLocalizedString(messageId, language, orgId);
	}

	/** The localized label of a portfolio status (key "workflowstatus.<id>"), or null when the bundles hold none. */
	public static String getStatusLabel(int status, String language, Long orgId) {
		return getLocalizedString("workflowstatus." + status, language, orgId);
	}

	/**
	 * The name of a document signer type, which is the action type of the documents: its
	 * localized name (key "docsigner.<id>") or else the action type's own name.
	 */
	public static String getDocSignerName(int type, String language, Long orgId) {
		String text = getLocalizedString("docsigner." + type, language, orgId);
		return text != null ? text : ActionTypeRules.getName(type);
	}

	/**
	 * What the document signer did: signed, when the documents were signed with a signing action
	 * type, else reviewed; localized by the keys "docsigner.signed" and "docsigner.reviewed".
	 */
	public static String getDocSignerLabel(int type, boolean documentsSigned, String language, Long orgId) {
		String key = documentsSigned && DocSignerTypes.isSigning(type) ? "docsigner.signed" : "docsigner.reviewed";
		String text = getLocalizedString(key, language, orgId);
		return text != null ? text : key.substring("docsigner.".length());
	}

	/** The name of an action type (key "actiontype.<id>"), or else the action type's own name. */
	public static String getActionTypeName(int type, String language, Long orgId) {
		String text = getLocalizedString("actiontype." + type, language, orgId);
		return text != null ? text : ActionTypeRules.getName(type);
	}

	/** The name of a signer type of a signer pattern (key "signertype.<id>"), or else its ID; null without a type. */
	public static String getSignerTypeName(Integer type, String language, Long orgId) {
		if (type == null)
			return null;
		String text = getLocalizedString("signertype." + type, language, orgId);
		return text != null ? text : String.valueOf(type);
	}

	/** The name of a step access type (key "stepaccess.<id>"), or else its ID; null without a type. */
	public static String getTypeName(Long type, String language, Long orgId) {
		if (type == null)
			return null;
		String text = getLocalizedString("stepaccess." + type, language, orgId);
		return text != null ? text : String.valueOf(type);
	}

	/** The name of a signature approval type (key "sigapprovaltype.<id>"), or else its ID. */
	public static String getSigApprovalTypeName(int type, String language, Long orgId) {
		String text = getLocalizedString("sigapprovaltype." + type, language, orgId);
		return text != null ? text : String.valueOf(type);
	}

	/** The name of a day of the week in the language, 1 being Monday. */
	public static String getDayName(int day, String language, Long orgId) {
		return java.time.DayOfWeek.of(day).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.forLanguageTag(language));
	}
}
