/*
 * Holds one protocol configuration record as nullable fields: Boolean add flags, two Integer mask
 * values, a language, an org, and a modifier with a modification date. Each field has a plain
 * getter and setter. A second set of show-style accessors forwards to those same accessors under
 * other names, so both sets read and write one field. defAttributes reports only the stored names.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class WorkflProtConf extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Names every field declared below and none of the show-style alias names.
	 */
	private static final String[] attributeNames = { "languageId", "orgId", "maskEmailAddress", "maskTelefonNumber", "modifiedDate", "addIpAddress", "addBrowserUserAgent", "addTelefonNumber", "addEmailAddress", "addFullName", "addLtaInfo", "addLoginInfo", "addAuthInfo", "addSigApprovalInfo", "addWorkflowActionInfo", "addPrtfMetadata", "addEmailHistory", "addDownloadHistory", "addAcademicTitle", "addDateOfBirth", "addPlaceOfBirth", "modifiedBy" };

	private Integer languageId;
	private Long orgId;
	private Integer maskEmailAddress;
	private Integer maskTelefonNumber;
	private Date modifiedDate;
	private Boolean addIpAddress;
	private Boolean addBrowserUserAgent;
	private Boolean addTelefonNumber;
	private Boolean addEmailAddress;
	private Boolean addFullName;
	private Boolean addLtaInfo;
	/**
	 * Has no show-style alias, unlike most flags; only getAddLoginInfo and setAddLoginInfo reach
	 * it.
	 */
	private Boolean addLoginInfo;
	private Boolean addAuthInfo;
	private Boolean addSigApprovalInfo;
	private Boolean addWorkflowActionInfo;
	private Boolean addPrtfMetadata;
	private Boolean addEmailHistory;
	private Boolean addDownloadHistory;
	/**
	 * addAcademicTitle, addDateOfBirth and addPlaceOfBirth likewise have no show-style alias.
	 */
	private Boolean addAcademicTitle;
	private Boolean addDateOfBirth;
	private Boolean addPlaceOfBirth;
	private Long modifiedBy;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array, so callers must not write into it.
		return attributeNames;
	}

	/**
	 * Both id accessors work on the inherited id through getId and setId, so this id and the
	 * entity id are one value.
	 */
	public Long getWorkflProtConfId() {
		return getId();
	}

	public void setWorkflProtConfId(Long id) {
		setId(id);
	}

	public Integer getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Integer languageId) {
		this.languageId = languageId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getMaskEmailAddress() {
		return maskEmailAddress;
	}

	public void setMaskEmailAddress(Integer maskEmailAddress) {
		this.maskEmailAddress = maskEmailAddress;
	}

	public Integer getMaskTelefonNumber() {
		return maskTelefonNumber;
	}

	public void setMaskTelefonNumber(Integer maskTelefonNumber) {
		this.maskTelefonNumber = maskTelefonNumber;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Boolean getAddIpAddress() {
		return addIpAddress;
	}

	public void setAddIpAddress(Boolean addIpAddress) {
		this.addIpAddress = addIpAddress;
	}

	public Boolean getAddBrowserUserAgent() {
		return addBrowserUserAgent;
	}

	public void setAddBrowserUserAgent(Boolean addBrowserUserAgent) {
		this.addBrowserUserAgent = addBrowserUserAgent;
	}

	public Boolean getAddTelefonNumber() {
		return addTelefonNumber;
	}

	public void setAddTelefonNumber(Boolean addTelefonNumber) {
		this.addTelefonNumber = addTelefonNumber;
	}

	public Boolean getAddEmailAddress() {
		return addEmailAddress;
	}

	public void setAddEmailAddress(Boolean addEmailAddress) {
		this.addEmailAddress = addEmailAddress;
	}

	public Boolean getAddFullName() {
		return addFullName;
	}

	public void setAddFullName(Boolean addFullName) {
		this.addFullName = addFullName;
	}

	public Boolean getAddLtaInfo() {
		return addLtaInfo;
	}

	public void setAddLtaInfo(Boolean addLtaInfo) {
		this.addLtaInfo = addLtaInfo;
	}

	public Boolean getAddLoginInfo() {
		return addLoginInfo;
	}

	public void setAddLoginInfo(Boolean addLoginInfo) {
		this.addLoginInfo = addLoginInfo;
	}

	public Boolean getAddAuthInfo() {
		return addAuthInfo;
	}

	public void setAddAuthInfo(Boolean addAuthInfo) {
		this.addAuthInfo = addAuthInfo;
	}

	public Boolean getAddSigApprovalInfo() {
		return addSigApprovalInfo;
	}

	public void setAddSigApprovalInfo(Boolean addSigApprovalInfo) {
		this.addSigApprovalInfo = addSigApprovalInfo;
	}

	public Boolean getAddWorkflowActionInfo() {
		return addWorkflowActionInfo;
	}

	public void setAddWorkflowActionInfo(Boolean addWorkflowActionInfo) {
		this.addWorkflowActionInfo = addWorkflowActionInfo;
	}

	public Boolean getAddPrtfMetadata() {
		return addPrtfMetadata;
	}

	public void setAddPrtfMetadata(Boolean addPrtfMetadata) {
		this.addPrtfMetadata = addPrtfMetadata;
	}

	public Boolean getAddEmailHistory() {
		return addEmailHistory;
	}

	public void setAddEmailHistory(Boolean addEmailHistory) {
		this.addEmailHistory = addEmailHistory;
	}

	public Boolean getAddDownloadHistory() {
		return addDownloadHistory;
	}

	public void setAddDownloadHistory(Boolean addDownloadHistory) {
		this.addDownloadHistory = addDownloadHistory;
	}

	public Boolean getAddAcademicTitle() {
		return addAcademicTitle;
	}

	public void setAddAcademicTitle(Boolean addAcademicTitle) {
		this.addAcademicTitle = addAcademicTitle;
	}

	public Boolean getAddDateOfBirth() {
		return addDateOfBirth;
	}

	public void setAddDateOfBirth(Boolean addDateOfBirth) {
		this.addDateOfBirth = addDateOfBirth;
	}

	public Boolean getAddPlaceOfBirth() {
		return addPlaceOfBirth;
	}

	public void setAddPlaceOfBirth(Boolean addPlaceOfBirth) {
		this.addPlaceOfBirth = addPlaceOfBirth;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Show-style alias for addIpAddress: the getter and setter forward to the add accessors, so
	 * setShowClientIp(true) makes getAddIpAddress return true.
	 */
	public Boolean getShowClientIp() {
		return getAddIpAddress();
	}

	public void setShowClientIp(Boolean showClientIp) {
		setAddIpAddress(showClientIp);
	}

	/**
	 * Maps showClientInfo onto addBrowserUserAgent, so the two names never hold different values.
	 */
	public Boolean getShowClientInfo() {
		return getAddBrowserUserAgent();
	}

	public void setShowClientInfo(Boolean showClientInfo) {
		setAddBrowserUserAgent(showClientInfo);
	}

	/**
	 * showPhoneNumber is stored in addTelefonNumber.
	 */
	public Boolean getShowPhoneNumber() {
		return getAddTelefonNumber();
	}

	public void setShowPhoneNumber(Boolean showPhoneNumber) {
		setAddTelefonNumber(showPhoneNumber);
	}

	/**
	 * showEmail is stored in addEmailAddress.
	 */
	public Boolean getShowEmail() {
		return getAddEmailAddress();
	}

	public void setShowEmail(Boolean showEmail) {
		setAddEmailAddress(showEmail);
	}

	/**
	 * The two history aliases keep the words of their fields and map onto addEmailHistory and
	 * addDownloadHistory.
	 */
	public Boolean getShowEmailHistory() {
		return getAddEmailHistory();
	}

	public void setShowEmailHistory(Boolean showEmailHistory) {
		setAddEmailHistory(showEmailHistory);
	}

	public Boolean getShowDownloadHistory() {
		return getAddDownloadHistory();
	}

	public void setShowDownloadHistory(Boolean showDownloadHistory) {
		setAddDownloadHistory(showDownloadHistory);
	}

	/**
	 * showUserDetails is stored only in addFullName, not in addAcademicTitle, addDateOfBirth or
	 * addPlaceOfBirth.
	 */
	public Boolean getShowUserDetails() {
		return getAddFullName();
	}

	public void setShowUserDetails(Boolean showUserDetails) {
		setAddFullName(showUserDetails);
	}

	/**
	 * showCustomFields reads and writes addPrtfMetadata.
	 */
	public Boolean getShowCustomFields() {
		return getAddPrtfMetadata();
	}

	public void setShowCustomFields(Boolean showCustomFields) {
		setAddPrtfMetadata(showCustomFields);
	}

	/**
	 * showReview reads and writes addWorkflowActionInfo.
	 */
	public Boolean getShowReview() {
		return getAddWorkflowActionInfo();
	}

	public void setShowReview(Boolean showReview) {
		setAddWorkflowActionInfo(showReview);
	}

	/**
	 * showSignerType reads and writes addAuthInfo.
	 */
	public Boolean getShowSignerType() {
		return getAddAuthInfo();
	}

	public void setShowSignerType(Boolean showSignerType) {
		setAddAuthInfo(showSignerType);
	}

	/**
	 * showStepSignature reads and writes addSigApprovalInfo.
	 */
	public Boolean getShowStepSignature() {
		return getAddSigApprovalInfo();
	}

	public void setShowStepSignature(Boolean showStepSignature) {
		setAddSigApprovalInfo(showStepSignature);
	}

	/**
	 * showDocumentSignature reads and writes addLtaInfo rather than a flag of its own.
	 */
	public Boolean getShowDocumentSignature() {
		return getAddLtaInfo();
	}

	public void setShowDocumentSignature(Boolean showDocumentSignature) {
		setAddLtaInfo(showDocumentSignature);
	}

	/**
	 * phoneVisibleChars is the maskTelefonNumber value under another name; the Integer passes
	 * through unchanged, null included.
	 */
	public Integer getPhoneVisibleChars() {
		return getMaskTelefonNumber();
	}

	public void setPhoneVisibleChars(Integer phoneVisibleChars) {
		setMaskTelefonNumber(phoneVisibleChars);
	}

	/**
	 * emailVisibleChars is likewise the maskEmailAddress value, with no range check in this class.
	 */
	public Integer getEmailVisibleChars() {
		return getMaskEmailAddress();
	}

	public void setEmailVisibleChars(Integer emailVisibleChars) {
		setMaskEmailAddress(emailVisibleChars);
	}

//-- extra
//-- end extra
}
