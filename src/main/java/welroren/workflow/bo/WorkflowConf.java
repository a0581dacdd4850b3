/*
 * Holds one organisation's workflow settings as typed, nullable fields, and attributeNames lists
 * the field names in the order they are declared, for defAttributes to return. Every flag field
 * has a boxed getter and setter, and from adhocWorkflowEnabled on it also has an is-method that
 * reads null as false. Beside the fields sits a transient map of named string settings. The map is
 * seeded from WorkflowSettingsDao.getDefaults() and rebuilt over those defaults by setPropertyMap,
 * and hasOption, its aliases and getInt read only that map. The action-type checks parse the
 * comma-separated type lists held in String fields, where a null list restricts nothing and the
 * external check can only narrow the allowed one.
 */
package welroren.workflow.bo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import seltato.Entity;
import seltato.WorkflowSettingsDao;

/** The workflow configuration of an organisation: the stored settings of the signature portal and the named settings (WorkflowSettings) that lie beside them. */
public class WorkflowConf extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array is static and defAttributes hands it out as is, not as a copy, so every instance
	 * shares it and a caller that writes into it changes it for all of them.
	 */
	private static final String[] attributeNames = { "orgId", "defaultLanguageId", "externalLanguageId", "actionTypeOrder", "allowedActionTypes", "visibleActionTypes", "externalActionTypes", "sealConfig", "remoteSealConfig", "virusScanDelay", "signatureFutureAgeTolerance", "portfolioCheckInterval", "portfolioLockDuration", "downloadLinkLifetime", "inactivityReminderInterval", "maxInactivityReminders", "signerReminderInterval", "maxSignerReminders", "maxAttachmentSizeMb", "sendDownloadLink", "usePortfolioNameAsFileName", "uniqueNames", "uniqueWorkflowNames", "signersOrdered", "checkDuplicateSigners", "pdfOnly", "timestampDocuments", "timestampProtocols", "signDocuments", "signProtocols", "finishedMailAddress", "canceledMailAddress", "errorMailAddress", "finishedMailAddDocuments", "finishedMailAddProtocol", "finishedMailAddSignatures", "finishedMailAddVerificationReport", "finishedDocumentFlags", "finishedProtocolFlags", "finishedSignatureFlags", "finishedVerificationFlags", "canceledDocumentFlags", "canceledProtocolFlags", "canceledSignatureFlags", "canceledVerificationFlags", "errorDocumentFlags", "errorProtocolFlags", "errorSignatureFlags", "errorVerificationFlags", "adhocWorkflowEnabled", "uiTemplateEnabled", "uiWorkflowEnabled", "dashboardEnabled", "approvalEnabled", "approvalType2Enabled", "approvalType3Enabled", "approvalType5Enabled", "secSignerAllowed", "externalUserEnabled", "externalUserSearchDisabled", "groupSearchEnabled", "identificationSkippable", "parallelInvitation", "singleInvitation", "placeholderRequired", "portfolioNameAsZipName", "allowUserAccount", "allowUserAccountExternal", "saveAccountExternal", "saveAccountExternalAllowed", "saveDataInProfile", "shadowAccount", "shadowAccountExternal", "showAllPhoneNr", "showIdentButton", "showIdentButtonExternal", "showLandlineNr", "showMobileNr", "showNeighborSigners", "useUsernameAsEmail", "informSignerOnEdit", "informExternalSignerOnEdit", "informStarterOnFinish", "informStarterOnCancel", "informStarterOnError", "informSignersOnFinish", "informSignersOnCancel", "informSignersOnError", "informExternalsOnFinish", "informExternalsOnCancel", "informExternalsOnError" };

	/**
	 * Null until setOrgId runs; getConfigId returns this same field, so the org id and the config
	 * id can never differ.
	 */
	private Long orgId;
	private Integer defaultLanguageId;
	private Integer externalLanguageId;
	/**
	 * Kept as a raw string; unlike the three lists below, no method of this class parses it, so
	 * its format is fixed only by the code that reads it.
	 */
	private String actionTypeOrder;
	/**
	 * A comma-separated list of action type numbers, read through listed: spaces are stripped
	 * before splitting, so "1, 3,5" allows 1, 3 and 5 but not 2. Null allows every type, while an
	 * empty string splits into one empty entry and so allows none.
	 */
	private String allowedActionTypes;
	/**
	 * Same format and null rule as allowedActionTypes, but only isActionTypeVisible reads it, so a
	 * type can be visible without being allowed, and the reverse.
	 */
	private String visibleActionTypes;
	/**
	 * Checked only after allowedActionTypes has passed in isExternalActionTypeAllowed, so it can
	 * narrow the allowed set for external use but never widen it.
	 */
	private String externalActionTypes;
	/**
	 * These boxed Longs are returned exactly as stored; no method here unboxes them or supplies a
	 * default, so a null reaches the caller unchanged.
	 */
	private Long sealConfig;
	private Long remoteSealConfig;
	private Long virusScanDelay;
	private Integer signatureFutureAgeTolerance;
	/**
	 * The interval, lifetime and count settings down to maxAttachmentSizeMb get no default and no
	 * range check here, so zero, negative and null values all pass through their getters
	 * unchanged.
	 */
	private Integer portfolioCheckInterval;
	private Integer portfolioLockDuration;
	private Integer downloadLinkLifetime;
	private Integer inactivityReminderInterval;
	private Integer maxInactivityReminders;
	private Integer signerReminderInterval;
	private Integer maxSignerReminders;
	private Integer maxAttachmentSizeMb;
	/**
	 * The flags from here to signProtocols, and the four finishedMailAdd flags, have only boxed
	 * getters, so a flag that was never set comes back as null, and unboxing it without a check
	 * throws NullPointerException.
	 */
	private Boolean sendDownloadLink;
	private Boolean usePortfolioNameAsFileName;
	private Boolean uniqueNames;
	private Boolean uniqueWorkflowNames;
	private Boolean signersOrdered;
	private Boolean checkDuplicateSigners;
	private Boolean pdfOnly;
	private Boolean timestampDocuments;
	private Boolean timestampProtocols;
	private Boolean signDocuments;
	private Boolean signProtocols;
	private String finishedMailAddress;
	private String canceledMailAddress;
	private String errorMailAddress;
	private Boolean finishedMailAddDocuments;
	private Boolean finishedMailAddProtocol;
	private Boolean finishedMailAddSignatures;
	private Boolean finishedMailAddVerificationReport;
	/**
	 * The twelve flag fields that follow are boxed Integers that this class only stores and
	 * returns; none of its methods reads their bits, and each may be null.
	 */
	private Integer finishedDocumentFlags;
	private Integer finishedProtocolFlags;
	private Integer finishedSignatureFlags;
	private Integer finishedVerificationFlags;
	private Integer canceledDocumentFlags;
	private Integer canceledProtocolFlags;
	private Integer canceledSignatureFlags;
	private Integer canceledVerificationFlags;
	private Integer errorDocumentFlags;
	private Integer errorProtocolFlags;
	private Integer errorSignatureFlags;
	private Integer errorVerificationFlags;
	/**
	 * From here to informExternalsOnError, every Boolean also has an is-method built on
	 * Boolean.TRUE.equals, which gives callers a view free of nulls next to the raw boxed getter.
	 */
	private Boolean adhocWorkflowEnabled;
	private Boolean uiTemplateEnabled;
	private Boolean uiWorkflowEnabled;
	private Boolean dashboardEnabled;
	/**
	 * approvalEnabled and the three numbered type flags are separate fields, and no method here
	 * makes a type flag depend on approvalEnabled, so a caller that needs both must test both.
	 */
	private Boolean approvalEnabled;
	private Boolean approvalType2Enabled;
	private Boolean approvalType3Enabled;
	private Boolean approvalType5Enabled;
	private Boolean secSignerAllowed;
	private Boolean externalUserEnabled;
	private Boolean externalUserSearchDisabled;
	private Boolean groupSearchEnabled;
	private Boolean identificationSkippable;
	/**
	 * parallelInvitation and singleInvitation are stored independently, and nothing in this class
	 * keeps them from both being true or both false.
	 */
	private Boolean parallelInvitation;
	private Boolean singleInvitation;
	private Boolean placeholderRequired;
	private Boolean portfolioNameAsZipName;
	private Boolean allowUserAccount;
	private Boolean allowUserAccountExternal;
	private Boolean saveAccountExternal;
	private Boolean saveAccountExternalAllowed;
	private Boolean saveDataInProfile;
	private Boolean shadowAccount;
	private Boolean shadowAccountExternal;
	private Boolean showAllPhoneNr;
	private Boolean showIdentButton;
	private Boolean showIdentButtonExternal;
	private Boolean showLandlineNr;
	private Boolean showMobileNr;
	private Boolean showNeighborSigners;
	private Boolean useUsernameAsEmail;
	private Boolean informSignerOnEdit;
	private Boolean informExternalSignerOnEdit;
	private Boolean informStarterOnFinish;
	private Boolean informStarterOnCancel;
	private Boolean informStarterOnError;
	private Boolean informSignersOnFinish;
	private Boolean informSignersOnCancel;
	private Boolean informSignersOnError;
	private Boolean informExternalsOnFinish;
	private Boolean informExternalsOnCancel;
	private Boolean informExternalsOnError;

	@Override
	public String[] defAttributes()
	{
		// This is the shared static array itself, so changes made through the returned reference
		// are seen by every instance.
		return attributeNames;
	}

	/**
	 * The accessors below only read or write their field, with no checks or conversion, so a
	 * setter accepts null and its getter then returns null.
	 */
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Integer getDefaultLanguageId() { return defaultLanguageId; }
	public void setDefaultLanguageId(Integer defaultLanguageId) { this.defaultLanguageId = defaultLanguageId; }
	public Integer getExternalLanguageId() { return externalLanguageId; }
	public void setExternalLanguageId(Integer externalLanguageId) { this.externalLanguageId = externalLanguageId; }
	public String getActionTypeOrder() { return actionTypeOrder; }
	public void setActionTypeOrder(String actionTypeOrder) { this.actionTypeOrder = actionTypeOrder; }
	public String getAllowedActionTypes() { return allowedActionTypes; }
	public void setAllowedActionTypes(String allowedActionTypes) { this.allowedActionTypes = allowedActionTypes; }
	public String getVisibleActionTypes() { return visibleActionTypes; }
	public void setVisibleActionTypes(String visibleActionTypes) { this.visibleActionTypes = visibleActionTypes; }
	public String getExternalActionTypes() { return externalActionTypes; }
	public void setExternalActionTypes(String externalActionTypes) { this.externalActionTypes = externalActionTypes; }
	public Long getSealConfig() { return sealConfig; }
	public void setSealConfig(Long sealConfig) { this.sealConfig = sealConfig; }
	public Long getRemoteSealConfig() { return remoteSealConfig; }
	public void setRemoteSealConfig(Long remoteSealConfig) { this.remoteSealConfig = remoteSealConfig; }
	public Long getVirusScanDelay() { return virusScanDelay; }
	public void setVirusScanDelay(Long virusScanDelay) { this.virusScanDelay = virusScanDelay; }
	/**
	 * No boxed getter pairs with this setter: getSignatureFutureAgeTolerance further down returns
	 * an int, so a stored null is read back as 0.
	 */
	public void setSignatureFutureAgeTolerance(Integer signatureFutureAgeTolerance) { this.signatureFutureAgeTolerance = signatureFutureAgeTolerance; }
	public Integer getPortfolioCheckInterval() { return portfolioCheckInterval; }
	public void setPortfolioCheckInterval(Integer portfolioCheckInterval) { this.portfolioCheckInterval = portfolioCheckInterval; }
	public Integer getPortfolioLockDuration() { return portfolioLockDuration; }
	public void setPortfolioLockDuration(Integer portfolioLockDuration) { this.portfolioLockDuration = portfolioLockDuration; }
	public Integer getDownloadLinkLifetime() { return downloadLinkLifetime; }
	public void setDownloadLinkLifetime(Integer downloadLinkLifetime) { this.downloadLinkLifetime = downloadLinkLifetime; }
	public Integer getInactivityReminderInterval() { return inactivityReminderInterval; }
	public void setInactivityReminderInterval(Integer inactivityReminderInterval) { this.inactivityReminderInterval = inactivityReminderInterval; }
	public Integer getMaxInactivityReminders() { return maxInactivityReminders; }
	public void setMaxInactivityReminders(Integer maxInactivityReminders) { this.maxInactivityReminders = maxInactivityReminders; }
	public Integer getSignerReminderInterval() { return signerReminderInterval; }
	public void setSignerReminderInterval(Integer signerReminderInterval) { this.signerReminderInterval = signerReminderInterval; }
	public Integer getMaxSignerReminders() { return maxSignerReminders; }
	public void setMaxSignerReminders(Integer maxSignerReminders) { this.maxSignerReminders = maxSignerReminders; }
	public Integer getMaxAttachmentSizeMb() { return maxAttachmentSizeMb; }
	public void setMaxAttachmentSizeMb(Integer maxAttachmentSizeMb) { this.maxAttachmentSizeMb = maxAttachmentSizeMb; }
	public Boolean getSendDownloadLink() { return sendDownloadLink; }
	public void setSendDownloadLink(Boolean sendDownloadLink) { this.sendDownloadLink = sendDownloadLink; }
	public Boolean getUsePortfolioNameAsFileName() { return usePortfolioNameAsFileName; }
	public void setUsePortfolioNameAsFileName(Boolean usePortfolioNameAsFileName) { this.usePortfolioNameAsFileName = usePortfolioNameAsFileName; }
	public Boolean getUniqueNames() { return uniqueNames; }
	public void setUniqueNames(Boolean uniqueNames) { this.uniqueNames = uniqueNames; }
	public Boolean getUniqueWorkflowNames() { return uniqueWorkflowNames; }
	public void setUniqueWorkflowNames(Boolean uniqueWorkflowNames) { this.uniqueWorkflowNames = uniqueWorkflowNames; }
	public Boolean getSignersOrdered() { return signersOrdered; }
	public void setSignersOrdered(Boolean signersOrdered) { this.signersOrdered = signersOrdered; }
	public Boolean getCheckDuplicateSigners() { return checkDuplicateSigners; }
	public void setCheckDuplicateSigners(Boolean checkDuplicateSigners) { this.checkDuplicateSigners = checkDuplicateSigners; }
	public Boolean getPdfOnly() { return pdfOnly; }
	public void setPdfOnly(Boolean pdfOnly) { this.pdfOnly = pdfOnly; }
	public Boolean getTimestampDocuments() { return timestampDocuments; }
	public void setTimestampDocuments(Boolean timestampDocuments) { this.timestampDocuments = timestampDocuments; }
	public Boolean getTimestampProtocols() { return timestampProtocols; }
	public void setTimestampProtocols(Boolean timestampProtocols) { this.timestampProtocols = timestampProtocols; }
	public Boolean getSignDocuments() { return signDocuments; }
	public void setSignDocuments(Boolean signDocuments) { this.signDocuments = signDocuments; }
	public Boolean getSignProtocols() { return signProtocols; }
	public void setSignProtocols(Boolean signProtocols) { this.signProtocols = signProtocols; }
	public String getFinishedMailAddress() { return finishedMailAddress; }
	public void setFinishedMailAddress(String finishedMailAddress) { this.finishedMailAddress = finishedMailAddress; }
	public String getCanceledMailAddress() { return canceledMailAddress; }
	public void setCanceledMailAddress(String canceledMailAddress) { this.canceledMailAddress = canceledMailAddress; }
	public String getErrorMailAddress() { return errorMailAddress; }
	public void setErrorMailAddress(String errorMailAddress) { this.errorMailAddress = errorMailAddress; }
	public Boolean getFinishedMailAddDocuments() { return finishedMailAddDocuments; }
	public void setFinishedMailAddDocuments(Boolean finishedMailAddDocuments) { this.finishedMailAddDocuments = finishedMailAddDocuments; }
	public Boolean getFinishedMailAddProtocol() { return finishedMailAddProtocol; }
	public void setFinishedMailAddProtocol(Boolean finishedMailAddProtocol) { this.finishedMailAddProtocol = finishedMailAddProtocol; }
	public Boolean getFinishedMailAddSignatures() { return finishedMailAddSignatures; }
	public void setFinishedMailAddSignatures(Boolean finishedMailAddSignatures) { this.finishedMailAddSignatures = finishedMailAddSignatures; }
	public Boolean getFinishedMailAddVerificationReport() { return finishedMailAddVerificationReport; }
	public void setFinishedMailAddVerificationReport(Boolean finishedMailAddVerificationReport) { this.finishedMailAddVerificationReport = finishedMailAddVerificationReport; }
	public Integer getFinishedDocumentFlags() { return finishedDocumentFlags; }
	public void setFinishedDocumentFlags(Integer finishedDocumentFlags) { this.finishedDocumentFlags = finishedDocumentFlags; }
	public Integer getFinishedProtocolFlags() { return finishedProtocolFlags; }
	public void setFinishedProtocolFlags(Integer finishedProtocolFlags) { this.finishedProtocolFlags = finishedProtocolFlags; }
	public Integer getFinishedSignatureFlags() { return finishedSignatureFlags; }
	public void setFinishedSignatureFlags(Integer finishedSignatureFlags) { this.finishedSignatureFlags = finishedSignatureFlags; }
	public Integer getFinishedVerificationFlags() { return finishedVerificationFlags; }
	public void setFinishedVerificationFlags(Integer finishedVerificationFlags) { this.finishedVerificationFlags = finishedVerificationFlags; }
	public Integer getCanceledDocumentFlags() { return canceledDocumentFlags; }
	public void setCanceledDocumentFlags(Integer canceledDocumentFlags) { this.canceledDocumentFlags = canceledDocumentFlags; }
	public Integer getCanceledProtocolFlags() { return canceledProtocolFlags; }
	public void setCanceledProtocolFlags(Integer canceledProtocolFlags) { this.canceledProtocolFlags = canceledProtocolFlags; }
	public Integer getCanceledSignatureFlags() { return canceledSignatureFlags; }
	public void setCanceledSignatureFlags(Integer canceledSignatureFlags) { this.canceledSignatureFlags = canceledSignatureFlags; }
	public Integer getCanceledVerificationFlags() { return canceledVerificationFlags; }
	public void setCanceledVerificationFlags(Integer canceledVerificationFlags) { this.canceledVerificationFlags = canceledVerificationFlags; }
	public Integer getErrorDocumentFlags() { return errorDocumentFlags; }
	public void setErrorDocumentFlags(Integer errorDocumentFlags) { this.errorDocumentFlags = errorDocumentFlags; }
	public Integer getErrorProtocolFlags() { return errorProtocolFlags; }
	public void setErrorProtocolFlags(Integer errorProtocolFlags) { this.errorProtocolFlags = errorProtocolFlags; }
	public Integer getErrorSignatureFlags() { return errorSignatureFlags; }
	public void setErrorSignatureFlags(Integer errorSignatureFlags) { this.errorSignatureFlags = errorSignatureFlags; }
	public Integer getErrorVerificationFlags() { return errorVerificationFlags; }
	public void setErrorVerificationFlags(Integer errorVerificationFlags) { this.errorVerificationFlags = errorVerificationFlags; }
	public Boolean getAdhocWorkflowEnabled() { return adhocWorkflowEnabled; }
	public void setAdhocWorkflowEnabled(Boolean adhocWorkflowEnabled) { this.adhocWorkflowEnabled = adhocWorkflowEnabled; }
	/**
	 * Boolean.TRUE.equals maps both null and FALSE to false, so a flag that was never set reads as
	 * disabled here, while getAdhocWorkflowEnabled still exposes the raw null; each later
	 * is-method follows the same pattern.
	 */
	public boolean isAdhocWorkflowEnabled() { return Boolean.TRUE.equals(adhocWorkflowEnabled); }
	public Boolean getUiTemplateEnabled() { return uiTemplateEnabled; }
	public void setUiTemplateEnabled(Boolean uiTemplateEnabled) { this.uiTemplateEnabled = uiTemplateEnabled; }
	public boolean isUiTemplateEnabled() { return Boolean.TRUE.equals(uiTemplateEnabled); }
	public Boolean getUiWorkflowEnabled() { return uiWorkflowEnabled; }
	public void setUiWorkflowEnabled(Boolean uiWorkflowEnabled) { this.uiWorkflowEnabled = uiWorkflowEnabled; }
	public boolean isUiWorkflowEnabled() { return Boolean.TRUE.equals(uiWorkflowEnabled); }
	public Boolean getDashboardEnabled() { return dashboardEnabled; }
	public void setDashboardEnabled(Boolean dashboardEnabled) { this.dashboardEnabled = dashboardEnabled; }
	public boolean isDashboardEnabled() { return Boolean.TRUE.equals(dashboardEnabled); }
	public Boolean getApprovalEnabled() { return approvalEnabled; }
	public void setApprovalEnabled(Boolean approvalEnabled) { this.approvalEnabled = approvalEnabled; }
	public boolean isApprovalEnabled() { return Boolean.TRUE.equals(approvalEnabled); }
	public Boolean getApprovalType2Enabled() { return approvalType2Enabled; }
	public void setApprovalType2Enabled(Boolean approvalType2Enabled) { this.approvalType2Enabled = approvalType2Enabled; }
	public boolean isApprovalType2Enabled() { return Boolean.TRUE.equals(approvalType2Enabled); }
	public Boolean getApprovalType3Enabled() { return approvalType3Enabled; }
	public void setApprovalType3Enabled(Boolean approvalType3Enabled) { this.approvalType3Enabled = approvalType3Enabled; }
	public boolean isApprovalType3Enabled() { return Boolean.TRUE.equals(approvalType3Enabled); }
	public Boolean getApprovalType5Enabled() { return approvalType5Enabled; }
	public void setApprovalType5Enabled(Boolean approvalType5Enabled) { this.approvalType5Enabled = approvalType5Enabled; }
	public boolean isApprovalType5Enabled() { return Boolean.TRUE.equals(approvalType5Enabled); }
	public Boolean getSecSignerAllowed() { return secSignerAllowed; }
	public void setSecSignerAllowed(Boolean secSignerAllowed) { this.secSignerAllowed = secSignerAllowed; }
	public boolean isSecSignerAllowed() { return Boolean.TRUE.equals(secSignerAllowed); }
	public Boolean getExternalUserEnabled() { return externalUserEnabled; }
	public void setExternalUserEnabled(Boolean externalUserEnabled) { this.externalUserEnabled = externalUserEnabled; }
	public boolean isExternalUserEnabled() { return Boolean.TRUE.equals(externalUserEnabled); }
	public Boolean getExternalUserSearchDisabled() { return externalUserSearchDisabled; }
	public void setExternalUserSearchDisabled(Boolean externalUserSearchDisabled) { this.externalUserSearchDisabled = externalUserSearchDisabled; }
	/**
	 * Because null reads as false, an unset value means the search is not disabled; for this
	 * negatively named flag, the null default therefore leaves the feature on rather than off.
	 */
	public boolean isExternalUserSearchDisabled() { return Boolean.TRUE.equals(externalUserSearchDisabled); }
	public Boolean getGroupSearchEnabled() { return groupSearchEnabled; }
	public void setGroupSearchEnabled(Boolean groupSearchEnabled) { this.groupSearchEnabled = groupSearchEnabled; }
	public boolean isGroupSearchEnabled() { return Boolean.TRUE.equals(groupSearchEnabled); }
	public Boolean getIdentificationSkippable() { return identificationSkippable; }
	public void setIdentificationSkippable(Boolean identificationSkippable) { this.identificationSkippable = identificationSkippable; }
	public boolean isIdentificationSkippable() { return Boolean.TRUE.equals(identificationSkippable); }
	public Boolean getParallelInvitation() { return parallelInvitation; }
	public void setParallelInvitation(Boolean parallelInvitation) { this.parallelInvitation = parallelInvitation; }
	public boolean isParallelInvitation() { return Boolean.TRUE.equals(parallelInvitation); }
	public Boolean getSingleInvitation() { return singleInvitation; }
	public void setSingleInvitation(Boolean singleInvitation) { this.singleInvitation = singleInvitation; }
	public boolean isSingleInvitation() { return Boolean.TRUE.equals(singleInvitation); }
	public Boolean getPlaceholderRequired() { return placeholderRequired; }
	public void setPlaceholderRequired(Boolean placeholderRequired) { this.placeholderRequired = placeholderRequired; }
	public boolean isPlaceholderRequired() { return Boolean.TRUE.equals(placeholderRequired); }
	public Boolean getPortfolioNameAsZipName() { return portfolioNameAsZipName; }
	public void setPortfolioNameAsZipName(Boolean portfolioNameAsZipName) { this.portfolioNameAsZipName = portfolioNameAsZipName; }
	public boolean isPortfolioNameAsZipName() { return Boolean.TRUE.equals(portfolioNameAsZipName); }
	public Boolean getAllowUserAccount() { return allowUserAccount; }
	public void setAllowUserAccount(Boolean allowUserAccount) { this.allowUserAccount = allowUserAccount; }
	public boolean isAllowUserAccount() { return Boolean.TRUE.equals(allowUserAccount); }
	public Boolean getAllowUserAccountExternal() { return allowUserAccountExternal; }
	public void setAllowUserAccountExternal(Boolean allowUserAccountExternal) { this.allowUserAccountExternal = allowUserAccountExternal; }
	public boolean isAllowUserAccountExternal() { return Boolean.TRUE.equals(allowUserAccountExternal); }
	public Boolean getSaveAccountExternal() { return saveAccountExternal; }
	public void setSaveAccountExternal(Boolean saveAccountExternal) { this.saveAccountExternal = saveAccountExternal; }
	public boolean isSaveAccountExternal() { return Boolean.TRUE.equals(saveAccountExternal); }
	public Boolean getSaveAccountExternalAllowed() { return saveAccountExternalAllowed; }
	public void setSaveAccountExternalAllowed(Boolean saveAccountExternalAllowed) { this.saveAccountExternalAllowed = saveAccountExternalAllowed; }
	public boolean isSaveAccountExternalAllowed() { return Boolean.TRUE.equals(saveAccountExternalAllowed); }
	public Boolean getSaveDataInProfile() { return saveDataInProfile; }
	public void setSaveDataInProfile(Boolean saveDataInProfile) { this.saveDataInProfile = saveDataInProfile; }
	public boolean isSaveDataInProfile() { return Boolean.TRUE.equals(saveDataInProfile); }
	public Boolean getShadowAccount() { return shadowAccount; }
	public void setShadowAccount(Boolean shadowAccount) { this.shadowAccount = shadowAccount; }
	/**
	 * isShadowAccountsInternalUser near the end forwards here, so both names always give the same
	 * answer.
	 */
	public boolean isShadowAccount() { return Boolean.TRUE.equals(shadowAccount); }
	public Boolean getShadowAccountExternal() { return shadowAccountExternal; }
	public void setShadowAccountExternal(Boolean shadowAccountExternal) { this.shadowAccountExternal = shadowAccountExternal; }
	public boolean isShadowAccountExternal() { return Boolean.TRUE.equals(shadowAccountExternal); }
	public Boolean getShowAllPhoneNr() { return showAllPhoneNr; }
	public void setShowAllPhoneNr(Boolean showAllPhoneNr) { this.showAllPhoneNr = showAllPhoneNr; }
	public boolean isShowAllPhoneNr() { return Boolean.TRUE.equals(showAllPhoneNr); }
	public Boolean getShowIdentButton() { return showIdentButton; }
	public void setShowIdentButton(Boolean showIdentButton) { this.showIdentButton = showIdentButton; }
	public boolean isShowIdentButton() { return Boolean.TRUE.equals(showIdentButton); }
	public Boolean getShowIdentButtonExternal() { return showIdentButtonExternal; }
	public void setShowIdentButtonExternal(Boolean showIdentButtonExternal) { this.showIdentButtonExternal = showIdentButtonExternal; }
	public boolean isShowIdentButtonExternal() { return Boolean.TRUE.equals(showIdentButtonExternal); }
	public Boolean getShowLandlineNr() { return showLandlineNr; }
	public void setShowLandlineNr(Boolean showLandlineNr) { this.showLandlineNr = showLandlineNr; }
	public boolean isShowLandlineNr() { return Boolean.TRUE.equals(showLandlineNr); }
	public Boolean getShowMobileNr() { return showMobileNr; }
	public void setShowMobileNr(Boolean showMobileNr) { this.showMobileNr = showMobileNr; }
	public boolean isShowMobileNr() { return Boolean.TRUE.equals(showMobileNr); }
	public Boolean getShowNeighborSigners() { return showNeighborSigners; }
	public void setShowNeighborSigners(Boolean showNeighborSigners) { this.showNeighborSigners = showNeighborSigners; }
	public boolean isShowNeighborSigners() { return Boolean.TRUE.equals(showNeighborSigners); }
	public Boolean getUseUsernameAsEmail() { return useUsernameAsEmail; }
	public void setUseUsernameAsEmail(Boolean useUsernameAsEmail) { this.useUsernameAsEmail = useUsernameAsEmail; }
	public boolean isUseUsernameAsEmail() { return Boolean.TRUE.equals(useUsernameAsEmail); }
	public Boolean getInformSignerOnEdit() { return informSignerOnEdit; }
	public void setInformSignerOnEdit(Boolean informSignerOnEdit) { this.informSignerOnEdit = informSignerOnEdit; }
	public boolean isInformSignerOnEdit() { return Boolean.TRUE.equals(informSignerOnEdit); }
	public Boolean getInformExternalSignerOnEdit() { return informExternalSignerOnEdit; }
	public void setInformExternalSignerOnEdit(Boolean informExternalSignerOnEdit) { this.informExternalSignerOnEdit = informExternalSignerOnEdit; }
	public boolean isInformExternalSignerOnEdit() { return Boolean.TRUE.equals(informExternalSignerOnEdit); }
	public Boolean getInformStarterOnFinish() { return informStarterOnFinish; }
	public void setInformStarterOnFinish(Boolean informStarterOnFinish) { this.informStarterOnFinish = informStarterOnFinish; }
	public boolean isInformStarterOnFinish() { return Boolean.TRUE.equals(informStarterOnFinish); }
	public Boolean getInformStarterOnCancel() { return informStarterOnCancel; }
	public void setInformStarterOnCancel(Boolean informStarterOnCancel) { this.informStarterOnCancel = informStarterOnCancel; }
	public boolean isInformStarterOnCancel() { return Boolean.TRUE.equals(informStarterOnCancel); }
	public Boolean getInformStarterOnError() { return informStarterOnError; }
	public void setInformStarterOnError(Boolean informStarterOnError) { this.informStarterOnError = informStarterOnError; }
	public boolean isInformStarterOnError() { return Boolean.TRUE.equals(informStarterOnError); }
	public Boolean getInformSignersOnFinish() { return informSignersOnFinish; }
	public void setInformSignersOnFinish(Boolean informSignersOnFinish) { this.informSignersOnFinish = informSignersOnFinish; }
	public boolean isInformSignersOnFinish() { return Boolean.TRUE.equals(informSignersOnFinish); }
	public Boolean getInformSignersOnCancel() { return informSignersOnCancel; }
	public void setInformSignersOnCancel(Boolean informSignersOnCancel) { this.informSignersOnCancel = informSignersOnCancel; }
	public boolean isInformSignersOnCancel() { return Boolean.TRUE.equals(informSignersOnCancel); }
	public Boolean getInformSignersOnError() { return informSignersOnError; }
	public void setInformSignersOnError(Boolean informSignersOnError) { this.informSignersOnError = informSignersOnError; }
	public boolean isInformSignersOnError() { return Boolean.TRUE.equals(informSignersOnError); }
	public Boolean getInformExternalsOnFinish() { return informExternalsOnFinish; }
	public void setInformExternalsOnFinish(Boolean informExternalsOnFinish) { this.informExternalsOnFinish = informExternalsOnFinish; }
	public boolean isInformExternalsOnFinish() { return Boolean.TRUE.equals(informExternalsOnFinish); }
	public Boolean getInformExternalsOnCancel() { return informExternalsOnCancel; }
	public void setInformExternalsOnCancel(Boolean informExternalsOnCancel) { this.informExternalsOnCancel = informExternalsOnCancel; }
	public boolean isInformExternalsOnCancel() { return Boolean.TRUE.equals(informExternalsOnCancel); }
	public Boolean getInformExternalsOnError() { return informExternalsOnError; }
	public void setInformExternalsOnError(Boolean informExternalsOnError) { this.informExternalsOnError = informExternalsOnError; }
	public boolean isInformExternalsOnError() { return Boolean.TRUE.equals(informExternalsOnError); }

	/** The named settings (WorkflowSettings) over their defaults. */
	private transient Map<String, String> propertyMap = new HashMap<>(WorkflowSettingsDao.getDefaults());

	/** The org of the configuration, which its readers take the configuration for. */
	public Long getConfigId() { return orgId; }
	/**
	 * Unboxing a null Integer would throw NullPointerException, so an unset tolerance maps to 0,
	 * while a stored 30 comes back as 30.
	 */
	public int getSignatureFutureAgeTolerance() { return signatureFutureAgeTolerance == null ? 0 : signatureFutureAgeTolerance; }
	/**
	 * Both aliases only forward to isShadowAccount and isShadowAccountExternal, so stored nulls
	 * read as false through these names too.
	 */
	public boolean isShadowAccountsInternalUser() { return isShadowAccount(); }
	public boolean isShadowAccountsExternalUser() { return isShadowAccountExternal(); }

	/**
	 * Returns the live map, not a copy, so a caller's put or remove changes what hasOption and
	 * getInt see, until setPropertyMap replaces the map.
	 */
	public Map<String, String> getPropertyMap() { return propertyMap; }

	/** Lays the stored named settings over the defaults. */
	public void setPropertyMap(Map<String, String> settings)
	{
		// A fresh copy is built so that keys from an earlier call don't linger and writes never
		// reach the map that getDefaults returns. putAll runs second, so stored values win:
		// defaults {x=false, y=5} with settings {x=true} give {x=true, y=5}.
		propertyMap = new HashMap<>(WorkflowSettingsDao.getDefaults());
		// A null settings argument makes HashMap.putAll throw NullPointerException after the field
		// already holds the fresh copy, so the object is left holding the defaults only.
		propertyMap.putAll(settings);
	}

	/**
	 * Boolean.parseBoolean is true only for the text true, in any letter case, so "TRUE" reads as
	 * true, while a missing key, a null value, "yes" or "1" all read as false.
	 */
	public boolean hasOption(String name) { return Boolean.parseBoolean(propertyMap.get(name)); }
	/**
	 * This alias and each one after it, down to getBooleanSetting, only forwards to hasOption, so
	 * all of them agree for every name.
	 */
	public boolean isOptionEnabled(String name) { return hasOption(name); }
	public boolean isEnabled(String name) { return hasOption(name); }
	public boolean isFlagSet(String name) { return hasOption(name); }
	/** The stored setting; reading it may fail where the settings come from the database. */
	public boolean isSettingEnabled(String name) throws seltato.ServiceException { return hasOption(name); }
	/**
	 * Despite the getter-style names, these two also read the named-settings map through hasOption
	 * and never a field of this class.
	 */
	public boolean getBoolean(String name) { return hasOption(name); }
	public boolean getBooleanSetting(String name) { return hasOption(name); }

	/** The named setting as a number, 0 where it is not set. */
	public int getInt(String name)
	{
		// Reads only propertyMap, so for any name that setPropertyMap did not override it sees the
		// default value.
		String value = propertyMap.get(name);
		// A missing key or blank text gives 0, and the value is trimmed first, so " 42 " gives 42;
		// text such as "4.5", "abc" or a number past Integer.MAX_VALUE throws
		// NumberFormatException out of getInt.
		return value == null || value.isBlank() ? 0 : Integer.parseInt(value.trim());
	}

	/** Whether the action type is in the comma-separated list; no list allows every type. */
	private static boolean listed(String list, int actionType)
	{
		// Only plain spaces are stripped, not tabs, and entries are compared as text: "1, 3,5"
		// becomes "1,3,5", splits into 1, 3 and 5, and String.valueOf(3) matches. "03" never
		// matches 3, and the trailing empty entry that split drops from "1,2," does no harm.
		return list == null || Arrays.asList(list.replace(" ", "").split(",")).contains(String.valueOf(actionType));
	}

	/**
	 * Only allowedActionTypes is consulted here; isActionAllowed, isTypeEnabled,
	 * isRemSigProvEnabled and isActionTypeAllowedInContext below all give exactly this answer.
	 */
	public boolean isActionTypeAllowed(int actionType) { return listed(allowedActionTypes, actionType); }
	public boolean isActionTypeVisible(int actionType) { return listed(visibleActionTypes, actionType); }
	/**
	 * Both lists must pass: with allowed "1,2" and external "2,3", type 2 gives true, type 3 fails
	 * the allowed list and type 1 fails the external list. A null external list leaves the answer
	 * to the allowed list alone.
	 */
	public boolean isExternalActionTypeAllowed(int actionType) { return isActionTypeAllowed(actionType) && listed(externalActionTypes, actionType); }
	public boolean isActionAllowed(int actionType) { return isActionTypeAllowed(actionType); }
	public boolean isTypeEnabled(int actionType) { return isActionTypeAllowed(actionType); }
	public boolean isRemSigProvEnabled(int actionType) { return isActionTypeAllowed(actionType); }
	/**
	 * The context argument is not read, so the answer is the same for any context, null included.
	 */
	public boolean isActionTypeAllowedInContext(WorkflowContext context, int actionType) { return isActionTypeAllowed(actionType); }
}
