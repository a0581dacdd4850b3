/*
 * Holds one preset as a flat set of nullable fields whose names defAttributes reports from
 * attributeNames; the id is kept in the Entity base. Besides descriptive texts, type ids and menu
 * data, most fields are three-state Boolean switches grouped by prefix (show, showTab, can,
 * cleanUp, check), plus one numeric checkConnectionTimeout. Getters return stored values as they
 * are, null included, and setters store without checks. The aliases at the end map the overridden
 * getName, setName and getLabel onto presetName and menuItemLabel, and offer the action type as an
 * Integer.
 */
package welroren.workflow.bo;

import seltato.Entity;

/** A preset of the signature portal: the defaults and the visible parts of the editor for a kind of portfolio, a menu item of an organisation. */
public class WorkflowPreset extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Has one entry for each field below, in declaration order and with the same spelling. A field
	 * added to the class is not reported by defAttributes until its name is added here too.
	 */
	private static final String[] attributeNames = { "orgId", "presetName", "description", "header", "infoText", "extraInfo", "settings", "actionTypeId", "allowedActTypeId", "menuItemIndex", "menuItemLabel", "enabled", "defaultPreset", "serverDefault", "directSignature", "directSignDisabled", "allowName", "allowTypeSelect", "checkConnectionTimeout", "showActionTermination", "showEmailTemplates", "showInformSettings", "showMaintainOrderSigners", "showManagers", "showMenuItem", "showName", "showNote", "showPosEditBySigner", "showSealSettings", "showTabAdvanced", "showTabAuthentication", "showTabFormRequest", "showTabProcuration", "showTabProfile", "showTabRestrictions", "showTabSignaturePage", "showTabSignerEmail", "showTabUpload", "archive", "canCreatePortfolio", "canDeletePortfolio", "canEditPortfolio", "canEditReceivers", "canEditSender", "canMoveReceiverBack", "canMoveReceiverFront", "canSkipPortfolios", "canStartParallelWorkflowSteps", "central", "checkSignatures", "checkTimestamps", "cleanUpDeletedDocuments", "cleanUpDeletedRevocationInfos", "cleanUpInWorkflow", "cleanUpOnFinish", "cleanUpOnRevert", "expertMode", "hideProcessIds", "notification", "reservation" };

	private Long orgId;
	private String presetName;
	private String description;
	private String header;
	private String infoText;
	private String extraInfo;
	/**
	 * Free text that nothing in this class reads or checks, so any content is stored unchanged.
	 */
	private String settings;
	/**
	 * There are two separate type ids. actionTypeId is the one that getTypeId and getActionType
	 * return, while allowedActTypeId is only stored, and nothing here ties the two together.
	 */
	private Long actionTypeId;
	private Long allowedActTypeId;
	private Long menuItemIndex;
	private String menuItemLabel;
	/**
	 * This and every Boolean field below are three-state: null, TRUE or FALSE. Each getter returns
	 * null unchanged, so callers that unbox must handle null themselves.
	 */
	private Boolean enabled;
	/**
	 * defaultPreset and serverDefault are independent fields, and nothing in this class ensures
	 * that only one preset is marked as the default.
	 */
	private Boolean defaultPreset;
	private Boolean serverDefault;
	/**
	 * directSignature and directSignDisabled are separate fields, so both can be TRUE at once;
	 * nothing here keeps them consistent.
	 */
	private Boolean directSignature;
	private Boolean directSignDisabled;
	private Boolean allowName;
	private Boolean allowTypeSelect;
	/**
	 * The only numeric option among the switches. No unit or range is enforced, and null is
	 * accepted.
	 */
	private Long checkConnectionTimeout;
	/**
	 * The show and showTab flags are only stored and returned. This class never reads them, so
	 * they take effect only through whatever consumes the preset.
	 */
	private Boolean showActionTermination;
	private Boolean showEmailTemplates;
	private Boolean showInformSettings;
	private Boolean showMaintainOrderSigners;
	private Boolean showManagers;
	private Boolean showMenuItem;
	private Boolean showName;
	private Boolean showNote;
	private Boolean showPosEditBySigner;
	private Boolean showSealSettings;
	private Boolean showTabAdvanced;
	private Boolean showTabAuthentication;
	private Boolean showTabFormRequest;
	private Boolean showTabProcuration;
	private Boolean showTabProfile;
	private Boolean showTabRestrictions;
	private Boolean showTabSignaturePage;
	private Boolean showTabSignerEmail;
	private Boolean showTabUpload;
	private Boolean archive;
	/**
	 * No field here has an initializer and there is no constructor, so on a new instance these
	 * flags, like all others, start as null rather than FALSE.
	 */
	private Boolean canCreatePortfolio;
	private Boolean canDeletePortfolio;
	private Boolean canEditPortfolio;
	private Boolean canEditReceivers;
	private Boolean canEditSender;
	private Boolean canMoveReceiverBack;
	private Boolean canMoveReceiverFront;
	private Boolean canSkipPortfolios;
	private Boolean canStartParallelWorkflowSteps;
	private Boolean central;
	private Boolean checkSignatures;
	private Boolean checkTimestamps;
	/**
	 * The cleanUp flags are independent of one another; setting one, such as cleanUpOnFinish,
	 * changes no other field.
	 */
	private Boolean cleanUpDeletedDocuments;
	private Boolean cleanUpDeletedRevocationInfos;
	private Boolean cleanUpInWorkflow;
	private Boolean cleanUpOnFinish;
	private Boolean cleanUpOnRevert;
	private Boolean expertMode;
	private Boolean hideProcessIds;
	private Boolean notification;
	private Boolean reservation;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array, not a copy. Every instance reports the same object, so
		// callers must not change its entries.
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getPresetName() { return presetName; }
	public void setPresetName(String presetName) { this.presetName = presetName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	public String getInfoText() { return infoText; }
	public void setInfoText(String infoText) { this.infoText = infoText; }
	public String getExtraInfo() { return extraInfo; }
	public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
	public String getSettings() { return settings; }
	public void setSettings(String settings) { this.settings = settings; }
	public Long getActionTypeId() { return actionTypeId; }
	public void setActionTypeId(Long actionTypeId) { this.actionTypeId = actionTypeId; }
	public Long getAllowedActTypeId() { return allowedActTypeId; }
	public void setAllowedActTypeId(Long allowedActTypeId) { this.allowedActTypeId = allowedActTypeId; }
	public Long getMenuItemIndex() { return menuItemIndex; }
	public void setMenuItemIndex(Long menuItemIndex) { this.menuItemIndex = menuItemIndex; }
	public String getMenuItemLabel() { return menuItemLabel; }
	public void setMenuItemLabel(String menuItemLabel) { this.menuItemLabel = menuItemLabel; }
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }
	public Boolean getDefaultPreset() { return defaultPreset; }
	public void setDefaultPreset(Boolean defaultPreset) { this.defaultPreset = defaultPreset; }
	public Boolean getServerDefault() { return serverDefault; }
	public void setServerDefault(Boolean serverDefault) { this.serverDefault = serverDefault; }
	public Boolean getDirectSignature() { return directSignature; }
	public void setDirectSignature(Boolean directSignature) { this.directSignature = directSignature; }
	public Boolean getDirectSignDisabled() { return directSignDisabled; }
	public void setDirectSignDisabled(Boolean directSignDisabled) { this.directSignDisabled = directSignDisabled; }
	public Boolean getAllowName() { return allowName; }
	public void setAllowName(Boolean allowName) { this.allowName = allowName; }
	public Boolean getAllowTypeSelect() { return allowTypeSelect; }
	public void setAllowTypeSelect(Boolean allowTypeSelect) { this.allowTypeSelect = allowTypeSelect; }
	public Long getCheckConnectionTimeout() { return checkConnectionTimeout; }
	public void setCheckConnectionTimeout(Long checkConnectionTimeout) { this.checkConnectionTimeout = checkConnectionTimeout; }
	public Boolean getShowActionTermination() { return showActionTermination; }
	public void setShowActionTermination(Boolean showActionTermination) { this.showActionTermination = showActionTermination; }
	public Boolean getShowEmailTemplates() { return showEmailTemplates; }
	public void setShowEmailTemplates(Boolean showEmailTemplates) { this.showEmailTemplates = showEmailTemplates; }
	public Boolean getShowInformSettings() { return showInformSettings; }
	public void setShowInformSettings(Boolean showInformSettings) { this.showInformSettings = showInformSettings; }
	public Boolean getShowMaintainOrderSigners() { return showMaintainOrderSigners; }
	public void setShowMaintainOrderSigners(Boolean showMaintainOrderSigners) { this.showMaintainOrderSigners = showMaintainOrderSigners; }
	public Boolean getShowManagers() { return showManagers; }
	public void setShowManagers(Boolean showManagers) { this.showManagers = showManagers; }
	public Boolean getShowMenuItem() { return showMenuItem; }
	public void setShowMenuItem(Boolean showMenuItem) { this.showMenuItem = showMenuItem; }
	public Boolean getShowName() { return showName; }
	public void setShowName(Boolean showName) { this.showName = showName; }
	public Boolean getShowNote() { return showNote; }
	public void setShowNote(Boolean showNote) { this.showNote = showNote; }
	public Boolean getShowPosEditBySigner() { return showPosEditBySigner; }
	public void setShowPosEditBySigner(Boolean showPosEditBySigner) { this.showPosEditBySigner = showPosEditBySigner; }
	public Boolean getShowSealSettings() { return showSealSettings; }
	public void setShowSealSettings(Boolean showSealSettings) { this.showSealSettings = showSealSettings; }
	public Boolean getShowTabAdvanced() { return showTabAdvanced; }
	public void setShowTabAdvanced(Boolean showTabAdvanced) { this.showTabAdvanced = showTabAdvanced; }
	public Boolean getShowTabAuthentication() { return showTabAuthentication; }
	public void setShowTabAuthentication(Boolean showTabAuthentication) { this.showTabAuthentication = showTabAuthentication; }
	public Boolean getShowTabFormRequest() { return showTabFormRequest; }
	public void setShowTabFormRequest(Boolean showTabFormRequest) { this.showTabFormRequest = showTabFormRequest; }
	public Boolean getShowTabProcuration() { return showTabProcuration; }
	public void setShowTabProcuration(Boolean showTabProcuration) { this.showTabProcuration = showTabProcuration; }
	public Boolean getShowTabProfile() { return showTabProfile; }
	public void setShowTabProfile(Boolean showTabProfile) { this.showTabProfile = showTabProfile; }
	public Boolean getShowTabRestrictions() { return showTabRestrictions; }
	public void setShowTabRestrictions(Boolean showTabRestrictions) { this.showTabRestrictions = showTabRestrictions; }
	public Boolean getShowTabSignaturePage() { return showTabSignaturePage; }
	public void setShowTabSignaturePage(Boolean showTabSignaturePage) { this.showTabSignaturePage = showTabSignaturePage; }
	public Boolean getShowTabSignerEmail() { return showTabSignerEmail; }
	public void setShowTabSignerEmail(Boolean showTabSignerEmail) { this.showTabSignerEmail = showTabSignerEmail; }
	public Boolean getShowTabUpload() { return showTabUpload; }
	public void setShowTabUpload(Boolean showTabUpload) { this.showTabUpload = showTabUpload; }
	public Boolean getArchive() { return archive; }
	public void setArchive(Boolean archive) { this.archive = archive; }
	public Boolean getCanCreatePortfolio() { return canCreatePortfolio; }
	public void setCanCreatePortfolio(Boolean canCreatePortfolio) { this.canCreatePortfolio = canCreatePortfolio; }
	public Boolean getCanDeletePortfolio() { return canDeletePortfolio; }
	public void setCanDeletePortfolio(Boolean canDeletePortfolio) { this.canDeletePortfolio = canDeletePortfolio; }
	public Boolean getCanEditPortfolio() { return canEditPortfolio; }
	public void setCanEditPortfolio(Boolean canEditPortfolio) { this.canEditPortfolio = canEditPortfolio; }
	public Boolean getCanEditReceivers() { return canEditReceivers; }
	public void setCanEditReceivers(Boolean canEditReceivers) { this.canEditReceivers = canEditReceivers; }
	public Boolean getCanEditSender() { return canEditSender; }
	public void setCanEditSender(Boolean canEditSender) { this.canEditSender = canEditSender; }
	public Boolean getCanMoveReceiverBack() { return canMoveReceiverBack; }
	public void setCanMoveReceiverBack(Boolean canMoveReceiverBack) { this.canMoveReceiverBack = canMoveReceiverBack; }
	public Boolean getCanMoveReceiverFront() { return canMoveReceiverFront; }
	public void setCanMoveReceiverFront(Boolean canMoveReceiverFront) { this.canMoveReceiverFront = canMoveReceiverFront; }
	public Boolean getCanSkipPortfolios() { return canSkipPortfolios; }
	public void setCanSkipPortfolios(Boolean canSkipPortfolios) { this.canSkipPortfolios = canSkipPortfolios; }
	public Boolean getCanStartParallelWorkflowSteps() { return canStartParallelWorkflowSteps; }
	public void setCanStartParallelWorkflowSteps(Boolean canStartParallelWorkflowSteps) { this.canStartParallelWorkflowSteps = canStartParallelWorkflowSteps; }
	public Boolean getCentral() { return central; }
	public void setCentral(Boolean central) { this.central = central; }
	public Boolean getCheckSignatures() { return checkSignatures; }
	public void setCheckSignatures(Boolean checkSignatures) { this.checkSignatures = checkSignatures; }
	public Boolean getCheckTimestamps() { return checkTimestamps; }
	public void setCheckTimestamps(Boolean checkTimestamps) { this.checkTimestamps = checkTimestamps; }
	public Boolean getCleanUpDeletedDocuments() { return cleanUpDeletedDocuments; }
	public void setCleanUpDeletedDocuments(Boolean cleanUpDeletedDocuments) { this.cleanUpDeletedDocuments = cleanUpDeletedDocuments; }
	public Boolean getCleanUpDeletedRevocationInfos() { return cleanUpDeletedRevocationInfos; }
	public void setCleanUpDeletedRevocationInfos(Boolean cleanUpDeletedRevocationInfos) { this.cleanUpDeletedRevocationInfos = cleanUpDeletedRevocationInfos; }
	public Boolean getCleanUpInWorkflow() { return cleanUpInWorkflow; }
	public void setCleanUpInWorkflow(Boolean cleanUpInWorkflow) { this.cleanUpInWorkflow = cleanUpInWorkflow; }
	public Boolean getCleanUpOnFinish() { return cleanUpOnFinish; }
	public void setCleanUpOnFinish(Boolean cleanUpOnFinish) { this.cleanUpOnFinish = cleanUpOnFinish; }
	public Boolean getCleanUpOnRevert() { return cleanUpOnRevert; }
	public void setCleanUpOnRevert(Boolean cleanUpOnRevert) { this.cleanUpOnRevert = cleanUpOnRevert; }
	public Boolean getExpertMode() { return expertMode; }
	public void setExpertMode(Boolean expertMode) { this.expertMode = expertMode; }
	public Boolean getHideProcessIds() { return hideProcessIds; }
	public void setHideProcessIds(Boolean hideProcessIds) { this.hideProcessIds = hideProcessIds; }
	public Boolean getNotification() { return notification; }
	public void setNotification(Boolean notification) { this.notification = notification; }
	public Boolean getReservation() { return reservation; }
	public void setReservation(Boolean reservation) { this.reservation = reservation; }

	/**
	 * getPresetId and getEntityId both return the Entity id, so they always agree.
	 */
	public Long getPresetId() { return getId(); }
	/**
	 * Maps the base class name onto presetName. After setName with A, getPresetName returns A, and
	 * after setPresetName with null, getName returns null.
	 */
	@Override
	public String getName() { return getPresetName(); }
	@Override
	public void setName(String name) { setPresetName(name); }
	/**
	 * The label comes from menuItemLabel, not presetName, so a preset that has a name but no menu
	 * label returns null here.
	 */
	@Override
	public String getLabel() { return getMenuItemLabel(); }
	/**
	 * Returns actionTypeId as a Long. getActionType narrows the same value to an Integer: null
	 * gives null, 5 gives 5, and larger values keep only their low 32 bits, so 4294967301 also
	 * gives 5.
	 */
	public Long getTypeId() { return getActionTypeId(); }
	public Integer getActionType() { return actionTypeId == null ? null : actionTypeId.intValue(); }
	/**
	 * Despite the is prefix, this returns the boxed directSignature, so it can be null. Using that
	 * result in an if or a boolean assignment then throws NullPointerException.
	 */
	public Boolean isDirectSignature() { return getDirectSignature(); }
	/**
	 * Takes a primitive boolean, so this path only ever stores TRUE or FALSE into defaultPreset,
	 * never null.
	 */
	public void setDefault(boolean isDefault) { setDefaultPreset(isDefault); }
	public Long getEntityId() { return getId(); }
}
