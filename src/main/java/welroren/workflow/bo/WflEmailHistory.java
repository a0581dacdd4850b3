/*
 * Records one sent notification mail: recipient address, subject, status, send date, notification
 * type, portfolio step and an attached document. Four pairs of alias accessors read and write the
 * same fields under a second name each. The extra section adds a step getter and a setter that
 * takes the attachment kind as an object.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class WflEmailHistory extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the eleven stored names are listed. The alias properties DateSent, Recipient,
	 * AttachmentName, NotificationTypeId and WorkflowStepId map onto these and add no attributes.
	 */
	private static final String[] attributeNames = { "entryTypeId", "status", "emailAddress", "portfolioId", "recipientId", "sendDate", "stepId", "subject", "notificationType", "documentId", "documentName" };

	private Long entryTypeId;
	private String status;
	private String emailAddress;
	private Long portfolioId;
	private Long recipientId;
	private Date sendDate;
	private Long stepId;
	private String subject;
	private String notificationType;
	private Long documentId;
	private String documentName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflEmailHistoryId() {
		return getId();
	}

	public void setWflEmailHistoryId(Long id) {
		setId(id);
	}

	public Long getEntryTypeId() {
		return entryTypeId;
	}

	public void setEntryTypeId(Long entryTypeId) {
		this.entryTypeId = entryTypeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/**
	 * Alias of sendDate; it returns the stored Date object itself, so changing that object changes
	 * this entry.
	 */
	public Date getDateSent() {
		return getSendDate();
	}

	public void setDateSent(Date dateSent) {
		setSendDate(dateSent);
	}

	/**
	 * Alias of emailAddress: the recipient is kept only as an address string, separate from
	 * recipientId.
	 */
	public String getRecipient() {
		return getEmailAddress();
	}

	public void setRecipient(String recipient) {
		setEmailAddress(recipient);
	}

	/**
	 * Alias of documentName, so setting the attachment name overwrites the document name.
	 */
	public String getAttachmentName() {
		return getDocumentName();
	}

	public void setAttachmentName(String attachmentName) {
		setDocumentName(attachmentName);
	}

	/**
	 * Despite the name, it returns the String notificationType, not a numeric ID.
	 */
	public String getNotificationTypeId() {
		return getNotificationType();
	}

	public void setNotificationTypeId(String notificationTypeId) {
		setNotificationType(notificationTypeId);
	}

//-- extra
	/** The portfolio step of the mail, under the name the protocol groups it by. */
	public Long getWorkflowStepId() {
		return getStepId();
	}
	/** Stores the ID of the attached file's kind (entryTypeId). */
	public void setZipEntryType(seltato.ZipEntryType type) {
		// A null type clears entryTypeId; otherwise only the type's ID is stored, not the object.
		this.entryTypeId = type == null ? null : type.getId();
	}

//-- end extra
}
