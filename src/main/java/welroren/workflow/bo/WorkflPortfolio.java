/*
 * Holds one portfolio record as nullable typed fields, each named in attributeNames, which
 * defAttributes hands to the inherited Entity code. Most members are plain getter and setter
 * pairs. Several others are second names that read or write the same field, so a value set through
 * one name is what the other returns. Boolean flags come in two forms: the getX getter passes null
 * through, while the isX and hasPreset forms turn null into false. The protocol properties are
 * kept as a JSON string and become a map only when getProtocolProperties is called.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import seltato.Entity;
import seltato.JsonParser;

/** A signature portfolio: the documents that go through the steps of a workflow. */
public class WorkflPortfolio extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lists every declared field, plus name and dateCreated, which are not declared in this class;
	 * getCreateDate reaches dateCreated through the inherited getDateCreated. A field added to
	 * this class needs its name added here too, or defAttributes will not report it.
	 */
	private static final String[] attributeNames = { "dateModified", "starterUserId", "authorSub", "authorUserIdId", "currentStepId", "dateEnded", "dateStarted", "directSignature", "externalReference", "groupId", "informAllOnFinish", "initiatorId", "lockedByUserId", "maxNumOfDocs", "minNumOfDocs", "modifierUserIdId", "note", "orgId", "portfolioState", "portfolioType", "skipReminder", "statusId", "tan", "transactionId", "workflowConfId", "workflowContextId", "workflowId", "workflowRef", "preset", "informPreviousSignersOnly", "pdfOnly", "workflow", "contextId", "contextName", "department", "emailGroupId", "entityName", "informStarterAtEnd", "mandatorId", "ordered", "presetId", "presetName", "sealDocsAtEnd", "sealProtocolAtEnd", "starterName", "presetSettings", "sigPosBySigner", "signersWithoutStep", "protocolProperties", "name", "dateCreated", "noteEditable", "departmentEditable" };

	private Date dateModified;
	private Long starterUserId;
	private String authorSub;
	private Long authorUserIdId;
	private Long currentStepId;
	private Date dateEnded;
	private Date dateStarted;
	private Boolean directSignature;
	private String externalReference;
	private Long groupId;
	private Boolean informAllOnFinish;
	private Long initiatorId;
	private Long lockedByUserId;
	/**
	 * Stored as given; nothing in this class compares it with maxNumOfDocs.
	 */
	private Integer maxNumOfDocs;
	private Integer minNumOfDocs;
	private Long modifierUserIdId;
	private String note;
	private Long orgId;
	private Integer portfolioState;
	private Integer portfolioType;
	private Boolean skipReminder;
	private Integer statusId;
	private String tan;
	private String transactionId;
	private Long workflowConfId;
	private Long workflowContextId;
	/**
	 * Kept apart from the entity id, so getWorkflowId and getPortfolioId can return different
	 * values.
	 */
	private Long workflowId;
	private Long workflowRef;
	private Boolean preset;
	private Boolean informPreviousSignersOnly;
	private Boolean pdfOnly;
	private Boolean workflow;
	/**
	 * Separate from workflowContextId: each has its own accessors and attribute name, so setting
	 * one leaves the other unchanged.
	 */
	private Long contextId;
	private String contextName;
	private String department;
	private Long emailGroupId;
	private String entityName;
	private Boolean informStarterAtEnd;
	/**
	 * A field of its own here, separate from orgId; setting one does not change the other.
	 */
	private Long mandatorId;
	private Boolean ordered;
	private Long presetId;
	private String presetName;
	private Boolean sealDocsAtEnd;
	private Boolean sealProtocolAtEnd;
	private String starterName;
	private String presetSettings;
	private Boolean sigPosBySigner;
	private Boolean signersWithoutStep;
	/** The properties of the protocol, as a JSON object. */
	private String protocolProperties;
	/** Whether the signers may change the note, and the department. */
	private Boolean noteEditable;
	private Boolean departmentEditable;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array itself, so callers must treat it as read-only; a write
		// into it would change the list for every portfolio.
		return attributeNames;
	}

	/**
	 * Both getPortfolioId and getEntityId return the inherited id unchanged, so they always agree
	 * with getId and with each other.
	 */
	public Long getPortfolioId() { return getId(); }
	public Long getEntityId() { return getId(); }

	public String getAuthorSub() { return authorSub; }
	public void setAuthorSub(String authorSub) { this.authorSub = authorSub; }
	public Long getAuthorUserIdId() { return authorUserIdId; }
	public void setAuthorUserIdId(Long authorUserIdId) { this.authorUserIdId = authorUserIdId; }
	public Long getCurrentStepId() { return currentStepId; }
	public void setCurrentStepId(Long currentStepId) { this.currentStepId = currentStepId; }
	public Date getDateEnded() { return dateEnded; }
	public void setDateEnded(Date dateEnded) { this.dateEnded = dateEnded; }
	public Date getDateStarted() { return dateStarted; }
	public void setDateStarted(Date dateStarted) { this.dateStarted = dateStarted; }
	public Boolean getDirectSignature() { return directSignature; }
	public void setDirectSignature(Boolean directSignature) { this.directSignature = directSignature; }
	public String getExternalReference() { return externalReference; }
	public void setExternalReference(String externalReference) { this.externalReference = externalReference; }
	public Long getGroupId() { return groupId; }
	public void setGroupId(Long groupId) { this.groupId = groupId; }
	public Boolean getInformAllOnFinish() { return informAllOnFinish; }
	public void setInformAllOnFinish(Boolean informAllOnFinish) { this.informAllOnFinish = informAllOnFinish; }
	public Long getInitiatorId() { return initiatorId; }
	public void setInitiatorId(Long initiatorId) { this.initiatorId = initiatorId; }
	public Long getLockedByUserId() { return lockedByUserId; }
	public void setLockedByUserId(Long lockedByUserId) { this.lockedByUserId = lockedByUserId; }
	public Integer getMaxNumOfDocs() { return maxNumOfDocs; }
	public void setMaxNumOfDocs(Integer maxNumOfDocs) { this.maxNumOfDocs = maxNumOfDocs; }
	public Integer getMinNumOfDocs() { return minNumOfDocs; }
	public void setMinNumOfDocs(Integer minNumOfDocs) { this.minNumOfDocs = minNumOfDocs; }
	public Long getModifierUserIdId() { return modifierUserIdId; }
	public void setModifierUserIdId(Long modifierUserIdId) { this.modifierUserIdId = modifierUserIdId; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Integer getPortfolioState() { return portfolioState; }
	public void setPortfolioState(Integer portfolioState) { this.portfolioState = portfolioState; }
	public Integer getPortfolioType() { return portfolioType; }
	public void setPortfolioType(Integer portfolioType) { this.portfolioType = portfolioType; }
	public Boolean getSkipReminder() { return skipReminder; }
	public void setSkipReminder(Boolean skipReminder) { this.skipReminder = skipReminder; }
	public Integer getStatusId() { return statusId; }
	public void setStatusId(Integer statusId) { this.statusId = statusId; }
	public String getTan() { return tan; }
	public void setTan(String tan) { this.tan = tan; }
	public String getTransactionId() { return transactionId; }
	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
	public Long getWorkflowConfId() { return workflowConfId; }
	public void setWorkflowConfId(Long workflowConfId) { this.workflowConfId = workflowConfId; }
	public Long getWorkflowContextId() { return workflowContextId; }
	public void setWorkflowContextId(Long workflowContextId) { this.workflowContextId = workflowContextId; }
	public Long getWorkflowId() { return workflowId; }
	public void setWorkflowId(Long workflowId) { this.workflowId = workflowId; }
	public Long getWorkflowRef() { return workflowRef; }
	public void setWorkflowRef(Long workflowRef) { this.workflowRef = workflowRef; }
	public Boolean getPreset() { return preset; }
	public void setPreset(Boolean preset) { this.preset = preset; }
	/**
	 * Returns true only when preset is Boolean.TRUE; a null preset gives false here, while
	 * getPreset still returns null.
	 */
	public boolean hasPreset() { return Boolean.TRUE.equals(preset); }
	public Boolean getInformPreviousSignersOnly() { return informPreviousSignersOnly; }
	public void setInformPreviousSignersOnly(Boolean informPreviousSignersOnly) { this.informPreviousSignersOnly = informPreviousSignersOnly; }
	/**
	 * Null and false both give false here, so a caller that must tell an unset flag from an
	 * explicit false needs getInformPreviousSignersOnly.
	 */
	public boolean isInformPreviousSignersOnly() { return Boolean.TRUE.equals(informPreviousSignersOnly); }
	public Boolean getPdfOnly() { return pdfOnly; }
	public void setPdfOnly(Boolean pdfOnly) { this.pdfOnly = pdfOnly; }
	public boolean isPdfOnly() { return Boolean.TRUE.equals(pdfOnly); }
	public Boolean getWorkflow() { return workflow; }
	public void setWorkflow(Boolean workflow) { this.workflow = workflow; }
	/**
	 * The workflow flag has both forms: getWorkflow may return null, and isWorkflow returns false
	 * in that case.
	 */
	public boolean isWorkflow() { return Boolean.TRUE.equals(workflow); }
	public Long getContextId() { return contextId; }
	public void setContextId(Long contextId) { this.contextId = contextId; }
	public String getContextName() { return contextName; }
	public void setContextName(String contextName) { this.contextName = contextName; }
	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }
	public Long getEmailGroupId() { return emailGroupId; }
	public void setEmailGroupId(Long emailGroupId) { this.emailGroupId = emailGroupId; }
	public String getEntityName() { return entityName; }
	public void setEntityName(String entityName) { this.entityName = entityName; }
	public Boolean getInformStarterAtEnd() { return informStarterAtEnd; }
	public void setInformStarterAtEnd(Boolean informStarterAtEnd) { this.informStarterAtEnd = informStarterAtEnd; }
	public Long getMandatorId() { return mandatorId; }
	public void setMandatorId(Long mandatorId) { this.mandatorId = mandatorId; }
	public Boolean getOrdered() { return ordered; }
	public void setOrdered(Boolean ordered) { this.ordered = ordered; }
	public Long getPresetId() { return presetId; }
	public void setPresetId(Long presetId) { this.presetId = presetId; }
	public String getPresetName() { return presetName; }
	public void setPresetName(String presetName) { this.presetName = presetName; }
	public Boolean getSealDocsAtEnd() { return sealDocsAtEnd; }
	public void setSealDocsAtEnd(Boolean sealDocsAtEnd) { this.sealDocsAtEnd = sealDocsAtEnd; }
	public Boolean getSealProtocolAtEnd() { return sealProtocolAtEnd; }
	public void setSealProtocolAtEnd(Boolean sealProtocolAtEnd) { this.sealProtocolAtEnd = sealProtocolAtEnd; }
	public String getStarterName() { return starterName; }
	public void setStarterName(String starterName) { this.starterName = starterName; }

	/**
	 * Both date aliases read the inherited dateCreated value through getDateCreated, not a field
	 * of this class.
	 */
	public Date getCreateDate() { return getDateCreated(); }
	public Date getCreatedDate() { return getDateCreated(); }
	public Date getDateModified() { return dateModified; }
	/**
	 * Second name for dateModified; only setDateModified writes it.
	 */
	public Date getModifiedDate() { return dateModified; }
	public void setDateModified(Date dateModified) { this.dateModified = dateModified; }
	/**
	 * Reads dateStarted through getDateStarted, so it follows any change made by setDateStarted.
	 */
	public Date getStartDate() { return getDateStarted(); }
	public Long getStarterUserId() { return starterUserId; }
	/**
	 * Returns the same value as getStarterUserId; only setStarterUserId writes it.
	 */
	public Long getStarterId() { return starterUserId; }
	public void setStarterUserId(Long starterUserId) { this.starterUserId = starterUserId; }
	/**
	 * status is another name for statusId, and both accessors forward to the statusId pair, so
	 * setStatus(3) makes getStatusId return 3.
	 */
	public Integer getStatus() { return getStatusId(); }
	public void setStatus(Integer status) { setStatusId(status); }
	/**
	 * Setter with different capitalisation that forwards to setEmailGroupId; both write
	 * emailGroupId.
	 */
	public void setEMailGroupId(Long emailGroupId) { setEmailGroupId(emailGroupId); }
	public String getPresetSettings() { return presetSettings; }
	public void setPresetSettings(String presetSettings) { this.presetSettings = presetSettings; }
	public Boolean getSigPosBySigner() { return sigPosBySigner; }
	public void setSigPosBySigner(Boolean sigPosBySigner) { this.sigPosBySigner = sigPosBySigner; }
	public Boolean getSignersWithoutStep() { return signersWithoutStep; }
	public void setSignersWithoutStep(Boolean signersWithoutStep) { this.signersWithoutStep = signersWithoutStep; }
	/**
	 * Stores the raw JSON string as given; no parsing or check happens until getProtocolProperties
	 * reads it.
	 */
	public void setProtocolProperties(String protocolProperties) { this.protocolProperties = protocolProperties; }
	public Boolean getNoteEditable() { return noteEditable; }
	public void setNoteEditable(Boolean noteEditable) { this.noteEditable = noteEditable; }
	public Boolean getDepartmentEditable() { return departmentEditable; }
	public void setDepartmentEditable(Boolean departmentEditable) { this.departmentEditable = departmentEditable; }

	public Map<String, Object> getProtocolProperties()
	{
		// A null field gives a new empty HashMap, and any other string goes to JsonParser.parse.
		// Each call parses the string again, and because the field is a String, changes to the
		// returned map never reach the stored text.
		return protocolProperties == null ? new HashMap<>() : JsonParser.parse(protocolProperties).toMap();
	}
}
