package welroren.secpki.bo;

import seltato.Entity;

/**
 * A mail that the SMTP gateway received and queued for signing or encryption, or stored in an inbox:
 * sender, subject, the header and body as rewritten, the processing status and the mode and
 * conditions that selected it.
 */
public class Email extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "emailInboxId", "sender", "subject", "status", "processed", "mode",
			"signConditionId", "encryptConditionId", "header", "body" };

	private Long emailInboxId;
	private String sender;
	private String subject;
	private Integer status;
	private Boolean processed;
	private Integer mode;
	private Long signConditionId;
	private Long encryptConditionId;
	private byte[] header;
	private byte[] body;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setEmailInboxId(Long emailInboxId) { this.emailInboxId = emailInboxId; }

	public String getSender() { return sender; }

	public void setSender(String sender) { this.sender = sender; }

	public String getSubject() { return subject; }

	public void setSubject(String subject) { this.subject = subject; }

	public void setStatus(Integer status) { this.status = status; }

	public void setProcessed(Boolean processed) { this.processed = processed; }

	public Integer getMode() { return mode; }

	public void setMode(Integer mode) { this.mode = mode; }

	public void setSignConditionId(Long signConditionId) { this.signConditionId = signConditionId; }

	public void setEncryptConditionId(Long encryptConditionId) { this.encryptConditionId = encryptConditionId; }

	public void setHeader(byte[] header) { this.header = header; }

	public byte[] getBody() { return body; }

	public void setBody(byte[] body) { this.body = body; }
}
