/*
 * Holds one workflow context as a flat set of nullable fields; their names are listed in
 * attributeNames, and defAttributes reports that list to the Entity base class. The row id is not
 * a field here: it lives in Entity and is reached through getId and setId or through the aliases
 * getContextId, setContextId and getEntityId. Below the plain accessors, a group of aliases
 * exposes the same data under other names. Of these, only isEnabled changes a value, turning a
 * null flag into true.
 */
package welroren.workflow.bo;

import seltato.Entity;

/** A context of the signature portal: the kind of workflow a user starts from a menu item, with its signers and support contacts. */
public class WorkflowContext extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Has one entry for each field below, in the same order and spelling, including eMailGroupId
	 * with its lowercase e. A field added to the class is not reported by defAttributes until its
	 * name is added here as well.
	 */
	private static final String[] attributeNames = { "orgId", "workflowId", "contextIndex", "contextName", "note", "enabled", "allowUser", "allowExternalUser", "allowUserGroups", "allowPlaceholder", "addMenuItem", "menuItemLabel", "selectItemLabel", "eMailGroupId", "initiatorId", "supportPhoneNumber", "supportEmailAddress", "supportWebsite", "supportManual", "supportMsg", "supportStartDay", "supportEndDay", "supportStartHour", "supportEndHour" };

	private Long orgId;
	private Long workflowId;
	private Long contextIndex;
	private String contextName;
	private String note;
	/**
	 * Three-state flag. isEnabled treats both null and TRUE as enabled and only FALSE as disabled,
	 * while getEnabled returns the raw value, null included.
	 */
	private Boolean enabled;
	private Boolean allowUser;
	private Boolean allowExternalUser;
	private Boolean allowUserGroups;
	private Boolean allowPlaceholder;
	private Boolean addMenuItem;
	private String menuItemLabel;
	private String selectItemLabel;
	private Long eMailGroupId;
	private Long initiatorId;
	private String supportPhoneNumber;
	private String supportEmailAddress;
	private String supportWebsite;
	private String supportManual;
	private String supportMsg;
	/**
	 * Support days and hours are stored as given. Nothing here checks their range or that a start
	 * comes before its end, so null or any Long is accepted.
	 */
	private Long supportStartDay;
	private Long supportEndDay;
	private Long supportStartHour;
	private Long supportEndHour;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array itself, not a copy, so every instance reports the same
		// object and callers must not change its entries.
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getWorkflowId() { return workflowId; }
	public void setWorkflowId(Long workflowId) { this.workflowId = workflowId; }
	public Long getContextIndex() { return contextIndex; }
	public void setContextIndex(Long contextIndex) { this.contextIndex = contextIndex; }
	public String getContextName() { return contextName; }
	public void setContextName(String contextName) { this.contextName = contextName; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }
	public Boolean getAllowUser() { return allowUser; }
	public void setAllowUser(Boolean allowUser) { this.allowUser = allowUser; }
	public Boolean getAllowExternalUser() { return allowExternalUser; }
	public void setAllowExternalUser(Boolean allowExternalUser) { this.allowExternalUser = allowExternalUser; }
	public Boolean getAllowUserGroups() { return allowUserGroups; }
	public void setAllowUserGroups(Boolean allowUserGroups) { this.allowUserGroups = allowUserGroups; }
	public Boolean getAllowPlaceholder() { return allowPlaceholder; }
	public void setAllowPlaceholder(Boolean allowPlaceholder) { this.allowPlaceholder = allowPlaceholder; }
	public Boolean getAddMenuItem() { return addMenuItem; }
	public void setAddMenuItem(Boolean addMenuItem) { this.addMenuItem = addMenuItem; }
	public String getMenuItemLabel() { return menuItemLabel; }
	public void setMenuItemLabel(String menuItemLabel) { this.menuItemLabel = menuItemLabel; }
	public String getSelectItemLabel() { return selectItemLabel; }
	public void setSelectItemLabel(String selectItemLabel) { this.selectItemLabel = selectItemLabel; }
	public Long getEMailGroupId() { return eMailGroupId; }
	public void setEMailGroupId(Long eMailGroupId) { this.eMailGroupId = eMailGroupId; }
	public Long getInitiatorId() { return initiatorId; }
	public void setInitiatorId(Long initiatorId) { this.initiatorId = initiatorId; }
	public String getSupportPhoneNumber() { return supportPhoneNumber; }
	public void setSupportPhoneNumber(String supportPhoneNumber) { this.supportPhoneNumber = supportPhoneNumber; }
	public String getSupportEmailAddress() { return supportEmailAddress; }
	public void setSupportEmailAddress(String supportEmailAddress) { this.supportEmailAddress = supportEmailAddress; }
	public String getSupportWebsite() { return supportWebsite; }
	public void setSupportWebsite(String supportWebsite) { this.supportWebsite = supportWebsite; }
	public String getSupportManual() { return supportManual; }
	public void setSupportManual(String supportManual) { this.supportManual = supportManual; }
	public String getSupportMsg() { return supportMsg; }
	public void setSupportMsg(String supportMsg) { this.supportMsg = supportMsg; }
	public Long getSupportStartDay() { return supportStartDay; }
	public void setSupportStartDay(Long supportStartDay) { this.supportStartDay = supportStartDay; }
	public Long getSupportEndDay() { return supportEndDay; }
	public void setSupportEndDay(Long supportEndDay) { this.supportEndDay = supportEndDay; }
	public Long getSupportStartHour() { return supportStartHour; }
	public void setSupportStartHour(Long supportStartHour) { this.supportStartHour = supportStartHour; }
	public Long getSupportEndHour() { return supportEndHour; }
	public void setSupportEndHour(Long supportEndHour) { this.supportEndHour = supportEndHour; }

	/**
	 * These id aliases, together with getEntityId below, all read or write the one id held by the
	 * Entity base, so setting it through one changes what the others return.
	 */
	public Long getContextId() { return getId(); }
	public void setContextId(Long contextId) { setId(contextId); }
	/**
	 * getName, getTitle and getKey all return contextName. A context without a name therefore
	 * yields null from all three, and renaming it changes its key too.
	 */
	@Override
	public String getName() { return getContextName(); }
	public String getTitle() { return getContextName(); }
	public String getKey() { return getContextName(); }
	public Long getIndex() { return getContextIndex(); }
	/**
	 * Worked cases: enabled null gives true, TRUE gives true and FALSE gives false.
	 * Boolean.FALSE.equals keeps this null-safe where unboxing enabled would throw.
	 */
	public boolean isEnabled() { return !Boolean.FALSE.equals(enabled); }
	/**
	 * getSupportEmail returns supportEmailAddress unchanged, and getSupportInfoTemplate below
	 * returns supportMsg unchanged.
	 */
	public String getSupportEmail() { return getSupportEmailAddress(); }
	public String getSupportInfoTemplate() { return getSupportMsg(); }
	/**
	 * Passes the given field names unchanged to setNullFields from the Entity base.
	 */
	public void setEmptyFields(String[] fields) { setNullFields(fields); }
	public Long getEntityId() { return getId(); }
}
