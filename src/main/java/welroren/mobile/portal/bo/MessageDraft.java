/*
 * Holds a message draft: its text, binary content, creation date and encryption key ID, plus
 * arrays of DraftReceiver receivers and attached SdeDocument objects.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class MessageDraft extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String text;
	/**
	 * The setter keeps the array it is given and the getter hands out that same array, so later
	 * writes by a caller change the draft's content.
	 */
	private byte[] binaryContent;
	private Date creationDate;
	private Long encryptionKeyId;
	private DraftReceiver[] receivers;
	private SdeDocument[] attachedDocuments;

	/**
	 * "description" and "owner" are listed but have no field in this class; receivers and
	 * attachedDocuments are absent from the list.
	 */
	private static final String[] attributeNames = { "text", "binaryContent", "creationDate", "encryptionKeyId", "description", "owner" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public byte[] getBinaryContent()
	{
		return binaryContent;
	}

	public void setBinaryContent(byte[] binaryContent)
	{
		this.binaryContent = binaryContent;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Long getEncryptionKeyId()
	{
		return encryptionKeyId;
	}

	public void setEncryptionKeyId(Long encryptionKeyId)
	{
		this.encryptionKeyId = encryptionKeyId;
	}

	public DraftReceiver[] getReceivers()
	{
		return receivers;
	}

	public void setReceivers(DraftReceiver[] receivers)
	{
		this.receivers = receivers;
	}

	public SdeDocument[] getAttachedDocuments()
	{
		return attachedDocuments;
	}

	public void setAttachedDocuments(SdeDocument[] attachedDocuments)
	{
		this.attachedDocuments = attachedDocuments;
	}
}
