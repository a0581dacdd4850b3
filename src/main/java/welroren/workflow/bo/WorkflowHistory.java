/*
 * Records one history entry as a flat set of nullable values: the organisation, portfolio and step
 * it belongs to, a status and user, client details, a check result, and signer and step changes
 * kept as pairs of before and after ids. Two parallel groups repeat the same kinds of signing
 * details, once under the doc prefix and once under the step prefix. defAttributes reports every
 * field name from attributeNames, and the id itself sits in the Entity base. The two convenience
 * setters at the end write the same fields as setOrgId and setPortfolioStatusId.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

/** An entry of a portfolio's history: a status change, a signature, a check or a change of steps and signers, as the protocol reports it. */
public class WorkflowHistory extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Has one entry for each field below, in declaration order and with the same spelling. A field
	 * added to the class is not reported by defAttributes until its name is added here too.
	 */
	private static final String[] attributeNames = { "orgId", "portfolioId", "stepId", "portfolioStatusId", "userIdId", "dateCreated", "remarks", "clientInfo", "clientIp", "dataDescription", "checkDetails", "checkMessage", "checkValue", "docSignerType", "documentsSigned", "signatureLevel", "signerPatternId", "signerEmail", "signerPhone", "signerChangeBeforeId", "signerChangeAfterId", "stepChangeBeforeId", "stepChangeAfterId", "docSigMethodId", "docSigUser", "docSigEmail", "docSigMobile", "docOrcaIssuer", "docOrcaSubject", "docOrcaSerial", "docOrcaType", "docOrcaRemainingTime", "stepSigMethodId", "stepSigUser", "stepSigEmail", "stepSigMobile", "stepOrcaIssuer", "stepOrcaSubject", "stepOrcaSerial", "stepOrcaType", "stepOrcaRemainingTime", "reviewAuthMethod", "reviewDate" };

	private Long orgId;
	private Long portfolioId;
	private Long stepId;
	/**
	 * An Integer rather than a Long, unlike the ids around it. setStatusId narrows a long into
	 * this field.
	 */
	private Integer portfolioStatusId;
	private Long userIdId;
	/**
	 * Stored by reference: the setter keeps the caller's Date object, so changing that object
	 * afterwards also changes this entry. The same holds for reviewDate.
	 */
	private Date dateCreated;
	private String remarks;
	private String clientInfo;
	private String clientIp;
	private String dataDescription;
	private String checkDetails;
	private String checkMessage;
	/**
	 * Check results are kept as free text. checkValue is a String, so nothing here parses or
	 * validates it.
	 */
	private String checkValue;
	private Integer docSignerType;
	private Boolean documentsSigned;
	private Integer signatureLevel;
	private Long signerPatternId;
	private String signerEmail;
	private String signerPhone;
	/**
	 * Signer changes, like the step changes below, are described by two ids. Nothing here requires
	 * both ids of a pair to be set or to differ.
	 */
	private Long signerChangeBeforeId;
	private Long signerChangeAfterId;
	private Long stepChangeBeforeId;
	private Long stepChangeAfterId;
	/**
	 * Starts the doc-prefixed group: a method id, user, email and mobile, followed by five docOrca
	 * fields. The step-prefixed group starting at stepSigMethodId repeats the same names and
	 * types.
	 */
	private Integer docSigMethodId;
	private String docSigUser;
	private String docSigEmail;
	private String docSigMobile;
	private String docOrcaIssuer;
	private String docOrcaSubject;
	private String docOrcaSerial;
	private String docOrcaType;
	/**
	 * A String, not a number or a Date, so a value in any format is stored unchanged. The same
	 * holds for stepOrcaRemainingTime.
	 */
	private String docOrcaRemainingTime;
	private Integer stepSigMethodId;
	private String stepSigUser;
	private String stepSigEmail;
	private String stepSigMobile;
	private String stepOrcaIssuer;
	private String stepOrcaSubject;
	private String stepOrcaSerial;
	private String stepOrcaType;
	private String stepOrcaRemainingTime;
	/**
	 * An Integer code. Like reviewDate after it, it may be null.
	 */
	private Integer reviewAuthMethod;
	private Date reviewDate;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array, not a copy. Every instance reports the same object, so
		// callers must not change its entries.
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getPortfolioId() { return portfolioId; }
	public void setPortfolioId(Long portfolioId) { this.portfolioId = portfolioId; }
	public Long getStepId() { return stepId; }
	public void setStepId(Long stepId) { this.stepId = stepId; }
	public Integer getPortfolioStatusId() { return portfolioStatusId; }
	public void setPortfolioStatusId(Integer portfolioStatusId) { this.portfolioStatusId = portfolioStatusId; }
	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }
	public Date getDateCreated() { return dateCreated; }
	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
	public String getRemarks() { return remarks; }
	public void setRemarks(String remarks) { this.remarks = remarks; }
	public String getClientInfo() { return clientInfo; }
	public void setClientInfo(String clientInfo) { this.clientInfo = clientInfo; }
	public String getClientIp() { return clientIp; }
	public void setClientIp(String clientIp) { this.clientIp = clientIp; }
	public String getDataDescription() { return dataDescription; }
	public void setDataDescription(String dataDescription) { this.dataDescription = dataDescription; }
	public String getCheckDetails() { return checkDetails; }
	public void setCheckDetails(String checkDetails) { this.checkDetails = checkDetails; }
	public String getCheckMessage() { return checkMessage; }
	public void setCheckMessage(String checkMessage) { this.checkMessage = checkMessage; }
	public String getCheckValue() { return checkValue; }
	public void setCheckValue(String checkValue) { this.checkValue = checkValue; }
	public Integer getDocSignerType() { return docSignerType; }
	public void setDocSignerType(Integer docSignerType) { this.docSignerType = docSignerType; }
	public Boolean getDocumentsSigned() { return documentsSigned; }
	public void setDocumentsSigned(Boolean documentsSigned) { this.documentsSigned = documentsSigned; }
	public Integer getSignatureLevel() { return signatureLevel; }
	public void setSignatureLevel(Integer signatureLevel) { this.signatureLevel = signatureLevel; }
	public Long getSignerPatternId() { return signerPatternId; }
	public void setSignerPatternId(Long signerPatternId) { this.signerPatternId = signerPatternId; }
	public String getSignerEmail() { return signerEmail; }
	public void setSignerEmail(String signerEmail) { this.signerEmail = signerEmail; }
	public String getSignerPhone() { return signerPhone; }
	public void setSignerPhone(String signerPhone) { this.signerPhone = signerPhone; }
	public Long getSignerChangeBeforeId() { return signerChangeBeforeId; }
	public void setSignerChangeBeforeId(Long signerChangeBeforeId) { this.signerChangeBeforeId = signerChangeBeforeId; }
	public Long getSignerChangeAfterId() { return signerChangeAfterId; }
	public void setSignerChangeAfterId(Long signerChangeAfterId) { this.signerChangeAfterId = signerChangeAfterId; }
	public Long getStepChangeBeforeId() { return stepChangeBeforeId; }
	public void setStepChangeBeforeId(Long stepChangeBeforeId) { this.stepChangeBeforeId = stepChangeBeforeId; }
	public Long getStepChangeAfterId() { return stepChangeAfterId; }
	public void setStepChangeAfterId(Long stepChangeAfterId) { this.stepChangeAfterId = stepChangeAfterId; }
	public Integer getDocSigMethodId() { return docSigMethodId; }
	public void setDocSigMethodId(Integer docSigMethodId) { this.docSigMethodId = docSigMethodId; }
	public String getDocSigUser() { return docSigUser; }
	public void setDocSigUser(String docSigUser) { this.docSigUser = docSigUser; }
	public String getDocSigEmail() { return docSigEmail; }
	public void setDocSigEmail(String docSigEmail) { this.docSigEmail = docSigEmail; }
	public String getDocSigMobile() { return docSigMobile; }
	public void setDocSigMobile(String docSigMobile) { this.docSigMobile = docSigMobile; }
	public String getDocOrcaIssuer() { return docOrcaIssuer; }
	public void setDocOrcaIssuer(String docOrcaIssuer) { this.docOrcaIssuer = docOrcaIssuer; }
	public String getDocOrcaSubject() { return docOrcaSubject; }
	public void setDocOrcaSubject(String docOrcaSubject) { this.docOrcaSubject = docOrcaSubject; }
	public String getDocOrcaSerial() { return docOrcaSerial; }
	public void setDocOrcaSerial(String docOrcaSerial) { this.docOrcaSerial = docOrcaSerial; }
	public String getDocOrcaType() { return docOrcaType; }
	public void setDocOrcaType(String docOrcaType) { this.docOrcaType = docOrcaType; }
	public String getDocOrcaRemainingTime() { return docOrcaRemainingTime; }
	public void setDocOrcaRemainingTime(String docOrcaRemainingTime) { this.docOrcaRemainingTime = docOrcaRemainingTime; }
	public Integer getStepSigMethodId() { return stepSigMethodId; }
	public void setStepSigMethodId(Integer stepSigMethodId) { this.stepSigMethodId = stepSigMethodId; }
	public String getStepSigUser() { return stepSigUser; }
	public void setStepSigUser(String stepSigUser) { this.stepSigUser = stepSigUser; }
	public String getStepSigEmail() { return stepSigEmail; }
	public void setStepSigEmail(String stepSigEmail) { this.stepSigEmail = stepSigEmail; }
	public String getStepSigMobile() { return stepSigMobile; }
	public void setStepSigMobile(String stepSigMobile) { this.stepSigMobile = stepSigMobile; }
	public String getStepOrcaIssuer() { return stepOrcaIssuer; }
	public void setStepOrcaIssuer(String stepOrcaIssuer) { this.stepOrcaIssuer = stepOrcaIssuer; }
	public String getStepOrcaSubject() { return stepOrcaSubject; }
	public void setStepOrcaSubject(String stepOrcaSubject) { this.stepOrcaSubject = stepOrcaSubject; }
	public String getStepOrcaSerial() { return stepOrcaSerial; }
	public void setStepOrcaSerial(String stepOrcaSerial) { this.stepOrcaSerial = stepOrcaSerial; }
	public String getStepOrcaType() { return stepOrcaType; }
	public void setStepOrcaType(String stepOrcaType) { this.stepOrcaType = stepOrcaType; }
	public String getStepOrcaRemainingTime() { return stepOrcaRemainingTime; }
	public void setStepOrcaRemainingTime(String stepOrcaRemainingTime) { this.stepOrcaRemainingTime = stepOrcaRemainingTime; }
	public Integer getReviewAuthMethod() { return reviewAuthMethod; }
	public void setReviewAuthMethod(Integer reviewAuthMethod) { this.reviewAuthMethod = reviewAuthMethod; }
	public Date getReviewDate() { return reviewDate; }
	public void setReviewDate(Date reviewDate) { this.reviewDate = reviewDate; }

	/**
	 * Alias for setOrgId; both names write the same orgId field.
	 */
	public void setOrganizationId(Long orgId) { setOrgId(orgId); }
	/**
	 * Takes a primitive long, so a status set this way is never null. The cast keeps only the low
	 * 32 bits before boxing into portfolioStatusId, so 3 stays 3 but 4294967299 also becomes 3.
	 */
	public void setStatusId(long statusId) { setPortfolioStatusId((int) statusId); }
}
