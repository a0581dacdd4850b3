/*
 * Holds the closure settings of a portfolio: flags to add documents, a protocol, signatures and a
 * verification report, an email address and subject, and deleted and forPerson flags. The
 * portfolio is linked by ID. All nine values are nullable fields listed in attributeNames. The
 * class adds no logic and no is accessors, so each Boolean getter may return null.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfClosure extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "addDocuments", "addProtocol", "addSignatures", "addVerificationReport", "emailAddress", "subject", "deleted", "forPerson", "portfolioId" };

	/**
	 * The four add flags are independent: nothing here enforces any combination of them, and an
	 * unset flag is null rather than false.
	 */
	private Boolean addDocuments;
	private Boolean addProtocol;
	private Boolean addSignatures;
	private Boolean addVerificationReport;
	/**
	 * Stored exactly as given; this class does no format check on the address.
	 */
	private String emailAddress;
	private String subject;
	private Boolean deleted;
	private Boolean forPerson;
	private Long portfolioId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfClosureId() {
		return getId();
	}

	public void setWorkflPfClosureId(Long id) {
		setId(id);
	}

	public Boolean getAddDocuments() {
		return addDocuments;
	}

	public void setAddDocuments(Boolean addDocuments) {
		this.addDocuments = addDocuments;
	}

	public Boolean getAddProtocol() {
		return addProtocol;
	}

	public void setAddProtocol(Boolean addProtocol) {
		this.addProtocol = addProtocol;
	}

	public Boolean getAddSignatures() {
		return addSignatures;
	}

	public void setAddSignatures(Boolean addSignatures) {
		this.addSignatures = addSignatures;
	}

	public Boolean getAddVerificationReport() {
		return addVerificationReport;
	}

	public void setAddVerificationReport(Boolean addVerificationReport) {
		this.addVerificationReport = addVerificationReport;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getForPerson() {
		return forPerson;
	}

	public void setForPerson(Boolean forPerson) {
		this.forPerson = forPerson;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

//-- extra
//-- end extra
}
