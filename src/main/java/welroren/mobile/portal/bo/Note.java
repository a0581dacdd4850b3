/*
 * Holds a note's data bytes with their length, a timestamp and a creation date, linked to a
 * document by sdeDocumentId and to a folder by folderId; Folder and SdeDocument each carry an
 * array of these.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class Note extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long sdeDocumentId;
	private Long folderId;
	private Date creationDate;
	/**
	 * timestamp is a Long kept apart from the Date in creationDate, and nothing here relates the
	 * two.
	 */
	private Long timestamp;
	/**
	 * length is set on its own and setData does not update it, so it matches data.length only if
	 * callers keep it so.
	 */
	private Long length;
	private byte[] data;

	private static final String[] attributeNames = { "sdeDocumentId", "folderId", "creationDate", "timestamp", "length", "data" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSdeDocumentId()
	{
		return sdeDocumentId;
	}

	public void setSdeDocumentId(Long sdeDocumentId)
	{
		this.sdeDocumentId = sdeDocumentId;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Long timestamp)
	{
		this.timestamp = timestamp;
	}

	public Long getLength()
	{
		return length;
	}

	public void setLength(Long length)
	{
		this.length = length;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
