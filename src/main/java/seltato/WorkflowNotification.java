/*
 * Lists the kinds of workflow notification, each with a tag name equal to its constant name. A
 * static map gives the reverse lookup from tag name, and a second map gives each kind its message
 * id. getLocalizedMessage uses that id to fetch text for a language and user, falling back to an
 * empty string.
 */
package seltato;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public enum WorkflowNotification {
	REMIND_USER_ABOUT_SIGNATURE("REMIND_USER_ABOUT_SIGNATURE"),
	INFORM_SIGNER_ABOUT_SIGNATURE("INFORM_SIGNER_ABOUT_SIGNATURE"),
	INFORM_SIGNER_ABOUT_DELEGATION("INFORM_SIGNER_ABOUT_DELEGATION"),
	WORKFLOWSTATUS_CHANGED("WORKFLOWSTATUS_CHANGED"),
	WORKFLOW_EDITED("WORKFLOW_EDITED"),
	INACTIVE_PORTFOLIOS("INACTIVE_PORTFOLIOS"),
	WORKFLOW_APPROVAL_NEEDED("WORKFLOW_APPROVAL_NEEDED"),
	WAITING_FOR_PLACEHOLDERS("WAITING_FOR_PLACEHOLDERS"),
	INFORM_EXTERNAL_SIGNATURE("INFORM_EXTERNAL_SIGNATURE"),
	INFORM_EXTERNAL_ABOUT_DELEGATION("INFORM_EXTERNAL_ABOUT_DELEGATION"),
	REMIND_EXTERNAL_SIGNATURE("REMIND_EXTERNAL_SIGNATURE"),
	CLOSURE("CLOSURE"),
	INFORM_STARTER_ABOUT_DELETION("INFORM_STARTER_ABOUT_DELETION");
	
	public final String tagName;
	/**
	 * Filled by the static block below once all constants exist.
	 */
	private static final Map<String, WorkflowNotification> byTagName = new HashMap<String, WorkflowNotification>();

	static {
		for (WorkflowNotification notification : values()) byTagName.put(notification.tagName, notification);
	}

	private WorkflowNotification(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Returns null for an unknown tag name.
	 */
	public static WorkflowNotification fromTagName(String tagName) {
		return byTagName.get(tagName);
	}

	
	/**
	 * Each of the thirteen constants has an entry; a new constant needs one too, or
	 * getLocalizedMessage passes a null id.
	 */
	public static final Map<WorkflowNotification, String> messageIds = new EnumMap<>(WorkflowNotification.class);

	static {
		messageIds.put(REMIND_USER_ABOUT_SIGNATURE, "93000016");
		messageIds.put(INFORM_SIGNER_ABOUT_SIGNATURE, "93000017");
		messageIds.put(INFORM_SIGNER_ABOUT_DELEGATION, "93000018");
		messageIds.put(WORKFLOWSTATUS_CHANGED, "93000019");
		messageIds.put(WORKFLOW_EDITED, "93000020");
		messageIds.put(INACTIVE_PORTFOLIOS, "93000021");
		messageIds.put(WORKFLOW_APPROVAL_NEEDED, "93000022");	
		messageIds.put(WAITING_FOR_PLACEHOLDERS, "93000023");	
		messageIds.put(INFORM_EXTERNAL_SIGNATURE, "93000024");	
		messageIds.put(INFORM_EXTERNAL_ABOUT_DELEGATION, "93000025");	
		messageIds.put(REMIND_EXTERNAL_SIGNATURE, "93000026");	
		messageIds.put(CLOSURE, "93000027");	
		messageIds.put(INFORM_STARTER_ABOUT_DELETION, "93000028");
	}
	
	
	/**
	 * Never returns null: a missing translation is logged and replaced by an empty string.
	 */
	public static String getLocalizedMessage(WorkflowNotification workflowNotification, String language, Long userId) {
		String messageId = messageIds.get(workflowNotification);
		String localizedMessage = ActionTypeNames.getLocalizedString(messageId, language, userId);
		if (localizedMessage == null) {
			Log.warn("Did not find a localized string for tag '" + messageId + "' for language '" + language + "'.");
			return "";
		}
		return localizedMessage;
	}
}
