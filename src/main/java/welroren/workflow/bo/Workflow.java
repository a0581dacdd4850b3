/*
 * Holds one workflow record as nullable fields listed in attributeNames and returned by
 * defAttributes. Many accessors are second names for one field, most notably orgId, which three
 * setter pairs share, so any of them overwrites what the others return. Several Boolean flags also
 * have isX forms that turn null into false. Two helpers at the end pass query conditions on to
 * inherited Entity methods.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.DatabaseException;
import seltato.Entity;
import seltato.InvalidStateException;

/** A workflow or workflow template: the steps a portfolio goes through and the settings it starts with. */
public class Workflow extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Names every declared field once, plus name and shortName, which are not declared in this
	 * class; none of the alias names appear.
	 */
	private static final String[] attributeNames = { "workflowContextId", "emailGroupId", "informStarterAtEnd", "maxNumOfDocs", "minNumOfDocs", "note", "orgId", "presetId", "sealDocsAtEnd", "sealProtocolAtEnd", "sigPosBySigner", "deletable", "ordered", "pdfOnly", "temporary", "allowAddingApprovers", "creatorUserId", "deleted", "disabled", "emailInboxId", "finished", "forceCertifiedDocuments", "forceCertifiedPortfolios", "isDefault", "isFormDefault", "isPortfolioTemplate", "isSequential", "maxApprovers", "modified", "ownerId", "personal", "showRoutedTo", "wrkflContextIndex", "started", "template", "validFrom", "modifiedBy", "name", "shortName" };

	/** The template's context; getContextId and setContextId. */
	private Long workflowContextId;
	private Long emailGroupId;
	private Boolean informStarterAtEnd;
	private Integer maxNumOfDocs;
	private Integer minNumOfDocs;
	private String note;
	/**
	 * One field behind the orgId, documentId and mandatorId accessors; whichever setter runs last
	 * decides what all three getters return.
	 */
	private Long orgId;
	private Long presetId;
	private Boolean sealDocsAtEnd;
	private Boolean sealProtocolAtEnd;
	private Boolean sigPosBySigner;
	private Boolean deletable;
	private Boolean ordered;
	private Boolean pdfOnly;
	private Boolean temporary;
	private Boolean allowAddingApprovers;
	private Long creatorUserId;
	private Boolean deleted;
	private Boolean disabled;
	private Long emailInboxId;
	private Boolean finished;
	private Boolean forceCertifiedDocuments;
	private Boolean forceCertifiedPortfolios;
	private Boolean isDefault;
	private Boolean isFormDefault;
	private Boolean isPortfolioTemplate;
	private Boolean isSequential;
	private Long maxApprovers;
	private Date modified;
	private Long ownerId;
	private Boolean personal;
	private Boolean showRoutedTo;
	/** The template's place in its context's list; getSortIndex and setSortIndex. */
	private Long wrkflContextIndex;
	private Boolean started;
	/**
	 * Written alike by setTemplate and setIsTemplate.
	 */
	private Boolean template;
	private Date validFrom;
	private Long modifiedBy;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array, so callers must not write into it.
		return attributeNames;
	}

	/**
	 * Returns the inherited id; setWorkflowId further down writes it through setId.
	 */
	public Long getWorkflowId() { return getId(); }

	public Long getContextId() { return workflowContextId; }
	public void setContextId(Long contextId) { this.workflowContextId = contextId; }
	public Long getEmailGroupId() { return emailGroupId; }
	public void setEmailGroupId(Long emailGroupId) { this.emailGroupId = emailGroupId; }
	public Boolean getInformStarterAtEnd() { return informStarterAtEnd; }
	public void setInformStarterAtEnd(Boolean informStarterAtEnd) { this.informStarterAtEnd = informStarterAtEnd; }
	public Integer getMaxNumOfDocs() { return maxNumOfDocs; }
	public void setMaxNumOfDocs(Integer maxNumOfDocs) { this.maxNumOfDocs = maxNumOfDocs; }
	public Integer getMinNumOfDocs() { return minNumOfDocs; }
	public void setMinNumOfDocs(Integer minNumOfDocs) { this.minNumOfDocs = minNumOfDocs; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getPresetId() { return presetId; }
	public void setPresetId(Long presetId) { this.presetId = presetId; }
	public Boolean getSealDocsAtEnd() { return sealDocsAtEnd; }
	public void setSealDocsAtEnd(Boolean sealDocsAtEnd) { this.sealDocsAtEnd = sealDocsAtEnd; }
	public Boolean getSealProtocolAtEnd() { return sealProtocolAtEnd; }
	public void setSealProtocolAtEnd(Boolean sealProtocolAtEnd) { this.sealProtocolAtEnd = sealProtocolAtEnd; }
	public Boolean getSigPosBySigner() { return sigPosBySigner; }
	public void setSigPosBySigner(Boolean sigPosBySigner) { this.sigPosBySigner = sigPosBySigner; }
	public Boolean getDeletable() { return deletable; }
	public void setDeletable(Boolean deletable) { this.deletable = deletable; }
	/**
	 * True only for Boolean.TRUE: a null deletable gives false here, while getDeletable returns
	 * null. isOrdered, isPdfOnly and isTemporary follow the same rule.
	 */
	public boolean isDeletable() { return Boolean.TRUE.equals(deletable); }
	public Boolean getOrdered() { return ordered; }
	public void setOrdered(Boolean ordered) { this.ordered = ordered; }
	public boolean isOrdered() { return Boolean.TRUE.equals(ordered); }
	public Boolean getPdfOnly() { return pdfOnly; }
	public void setPdfOnly(Boolean pdfOnly) { this.pdfOnly = pdfOnly; }
	public boolean isPdfOnly() { return Boolean.TRUE.equals(pdfOnly); }
	public Boolean getTemporary() { return temporary; }
	public void setTemporary(Boolean temporary) { this.temporary = temporary; }
	public boolean isTemporary() { return Boolean.TRUE.equals(temporary); }
	public Boolean getAllowAddingApprovers() { return allowAddingApprovers; }
	public void setAllowAddingApprovers(Boolean allowAddingApprovers) { this.allowAddingApprovers = allowAddingApprovers; }
	public Long getCreatorUserId() { return creatorUserId; }
	public void setCreatorUserId(Long creatorUserId) { this.creatorUserId = creatorUserId; }
	public Boolean getDeleted() { return deleted; }
	public void setDeleted(Boolean deleted) { this.deleted = deleted; }
	public Boolean getDisabled() { return disabled; }
	public void setDisabled(Boolean disabled) { this.disabled = disabled; }
	/** The org, which the template loader names the document ID. */
	public Long getDocumentId() { return orgId; }
	/**
	 * Writes orgId, so it also changes what getOrgId and getMandatorId return.
	 */
	public void setDocumentId(Long documentId) { this.orgId = documentId; }
	public Long getEmailInboxId() { return emailInboxId; }
	public void setEmailInboxId(Long emailInboxId) { this.emailInboxId = emailInboxId; }
	public Boolean getFinished() { return finished; }
	public void setFinished(Boolean finished) { this.finished = finished; }
	public Boolean getForceCertifiedDocuments() { return forceCertifiedDocuments; }
	public void setForceCertifiedDocuments(Boolean forceCertifiedDocuments) { this.forceCertifiedDocuments = forceCertifiedDocuments; }
	public Boolean getForceCertifiedPortfolios() { return forceCertifiedPortfolios; }
	public void setForceCertifiedPortfolios(Boolean forceCertifiedPortfolios) { this.forceCertifiedPortfolios = forceCertifiedPortfolios; }
	public Boolean getIsDefault() { return isDefault; }
	public void setIsDefault(Boolean isDefault) { this.isDefault = isDefault; }
	/**
	 * Alias pair for deleted, the same field that getDeleted and setDeleted use.
	 */
	public Boolean getIsDeleted() { return deleted; }
	public void setIsDeleted(Boolean isDeleted) { this.deleted = isDeleted; }
	/**
	 * isDone is the finished flag under another name, so setIsDone and setFinished overwrite each
	 * other.
	 */
	public Boolean getIsDone() { return finished; }
	public void setIsDone(Boolean isDone) { this.finished = isDone; }
	public Boolean getIsFormDefault() { return isFormDefault; }
	public void setIsFormDefault(Boolean isFormDefault) { this.isFormDefault = isFormDefault; }
	public Boolean getIsPortfolioTemplate() { return isPortfolioTemplate; }
	public void setIsPortfolioTemplate(Boolean isPortfolioTemplate) { this.isPortfolioTemplate = isPortfolioTemplate; }
	public Boolean getIsSequential() { return isSequential; }
	public void setIsSequential(Boolean isSequential) { this.isSequential = isSequential; }
	/**
	 * Reads template, the same field as getTemplate, so setIsTemplate and setTemplate overwrite
	 * each other.
	 */
	public Boolean getIsTemplate() { return template; }
	public void setIsTemplate(Boolean isTemplate) { this.template = isTemplate; }
	/** The org, which the workflows resource names the mandator. */
	public Long getMandatorId() { return orgId; }
	/**
	 * Writes orgId too, so setMandatorId(7) makes getOrgId and getDocumentId return 7.
	 */
	public void setMandatorId(Long mandatorId) { this.orgId = mandatorId; }
	public Long getMaxApprovers() { return maxApprovers; }
	public void setMaxApprovers(Long maxApprovers) { this.maxApprovers = maxApprovers; }
	public Date getModified() { return modified; }
	public void setModified(Date modified) { this.modified = modified; }
	public Long getOwnerId() { return ownerId; }
	public void setOwnerId(Long ownerId) { this.ownerId = ownerId; }
	public Boolean getPersonal() { return personal; }
	public void setPersonal(Boolean personal) { this.personal = personal; }
	public Boolean getShowRoutedTo() { return showRoutedTo; }
	public void setShowRoutedTo(Boolean showRoutedTo) { this.showRoutedTo = showRoutedTo; }
	/**
	 * sortIndex reads and writes wrkflContextIndex, held as a Long here.
	 */
	public Long getSortIndex() { return wrkflContextIndex; }
	public void setSortIndex(Long sortIndex) { this.wrkflContextIndex = sortIndex; }
	public Boolean getStarted() { return started; }
	public void setStarted(Boolean started) { this.started = started; }
	public Boolean getTemplate() { return template; }
	public void setTemplate(Boolean template) { this.template = template; }
	public Date getValidFrom() { return validFrom; }
	public void setValidFrom(Date validFrom) { this.validFrom = validFrom; }
	public Long getModifiedBy() { return modifiedBy; }
	public void setModifiedBy(Long modifiedBy) { this.modifiedBy = modifiedBy; }
	/**
	 * Writes the inherited id through setId, the value that getWorkflowId returns.
	 */
	public void setWorkflowId(Long workflowId) { setId(workflowId); }

	/**
	 * Setter with different capitalisation that forwards to setEmailGroupId.
	 */
	public void setEMailGroupId(Long emailGroupId) { setEmailGroupId(emailGroupId); }

	/**
	 * Passes attribute and function unchanged to the inherited addWhereFunctionPattern and lets
	 * its InvalidStateException through; no field declared here is touched.
	 */
	public void setColumnType(String attribute, int function) throws InvalidStateException { addWhereFunctionPattern(attribute, function); }
	/**
	 * Forwards attribute, operator and value unchanged to the inherited addCondition, whose
	 * DatabaseException reaches the caller.
	 */
	public void addCriteria(String attribute, int operator, Object value) throws DatabaseException { addCondition(attribute, operator, value); }
}
