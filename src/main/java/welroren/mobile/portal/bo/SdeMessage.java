/*
 * Holds one message's data in a plain bean: its folder, its content as text or bytes with a
 * content ID and format, a local flag, creation and start dates, a status, flags and receivers.
 * defAttributes returns a fixed list of attribute names. Flags and receivers are not in that list,
 * so only their getters and setters reach them.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class SdeMessage extends Entity
{
	/**
	 * Fixed serialization ID; changing it stops instances serialized before the change from being
	 * read back.
	 */
	private static final long serialVersionUID = 20240101001L;

	private Long folderId;
	private String text;
	private byte[] binaryContent;
	private Long contentId;
	private Integer format;
	private Boolean localMessage;
	private Date creationDate;
	private Date startDate;
	private Long statusId;
	/**
	 * MessageFlags and the receiver array are held by reference, and neither appears in
	 * attributeNames.
	 */
	private MessageFlags flags;
	private MessageReceiver[] receivers;

	/**
	 * Ten names in this order; description names no field declared in this class, while flags and
	 * receivers are declared fields with no entry here.
	 */
	private static final String[] attributeNames = { "folderId", "text", "binaryContent", "contentId", "format", "localMessage", "creationDate", "startDate", "statusId", "description" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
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

	public Long getContentId()
	{
		return contentId;
	}

	public void setContentId(Long contentId)
	{
		this.contentId = contentId;
	}

	public Integer getFormat()
	{
		return format;
	}

	public void setFormat(Integer format)
	{
		this.format = format;
	}

	/**
	 * Returns the wrapper as stored, so it is null when never set, and unboxing that into a
	 * boolean throws NullPointerException.
	 */
	public Boolean getLocalMessage()
	{
		return localMessage;
	}

	public void setLocalMessage(Boolean localMessage)
	{
		this.localMessage = localMessage;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Long getStatusId()
	{
		return statusId;
	}

	public void setStatusId(Long statusId)
	{
		this.statusId = statusId;
	}

	public MessageFlags getFlags()
	{
		return flags;
	}

	public void setFlags(MessageFlags flags)
	{
		this.flags = flags;
	}

	public MessageReceiver[] getReceivers()
	{
		return receivers;
	}

	public void setReceivers(MessageReceiver[] receivers)
	{
		this.receivers = receivers;
	}
}
