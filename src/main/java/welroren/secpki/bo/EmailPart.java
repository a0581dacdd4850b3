package welroren.secpki.bo;

import seltato.Entity;

/** A part of a queued mail that is to be signed or encrypted, with its file name. */
public class EmailPart extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "emailId", "fileName", "content" };

	private Long emailId;
	private String fileName;
	private byte[] content;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setEmailId(Long emailId) { this.emailId = emailId; }

	public void setFileName(String fileName) { this.fileName = fileName; }

	public void setContent(byte[] content) { this.content = content; }
}
