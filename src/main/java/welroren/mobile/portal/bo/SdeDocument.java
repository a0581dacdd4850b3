/*
 * Holds a document in a folder: folderId and parentId, reference, note, size, creation and start
 * dates, status ID, traffic count and priority. It also holds the document's flags, hash entry,
 * notes and shared accesses.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class SdeDocument extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long folderId;
	private Long parentId;
	private String reference;
	private String note;
	/**
	 * size is a nullable Long with no range check, and nothing in this class derives it from
	 * content.
	 */
	private Long size;
	private Date creationDate;
	/**
	 * startDate is a Date here, while Folder keeps its startDate as a Long.
	 */
	private Date startDate;
	private Long statusId;
	private Long trafficCount;
	private Integer priority;
	/**
	 * flags and hashSig are single DocumentFlags and DocHashSig objects; their own sdeDocumentId
	 * and documentId are neither set nor checked against this document here.
	 */
	private DocumentFlags flags;
	private DocHashSig hashSig;
	private Note[] notes;
	/**
	 * Starts as an empty ArrayList, so addSharedAccess works on a new document without a prior
	 * setSharedAccessList call.
	 */
	private java.util.List<SharedAccess> sharedAccessList = new java.util.ArrayList<>();

	/**
	 * "name" and "description" are listed without a field in this class; flags, hashSig, notes and
	 * sharedAccessList are not listed.
	 */
	private static final String[] attributeNames = { "folderId", "parentId", "name", "description", "reference", "note", "size", "creationDate", "startDate", "statusId", "trafficCount", "priority" };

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

	public Long getParentId()
	{
		return parentId;
	}

	public void setParentId(Long parentId)
	{
		this.parentId = parentId;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public Long getSize()
	{
		return size;
	}

	public void setSize(Long size)
	{
		this.size = size;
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

	public Long getTrafficCount()
	{
		return trafficCount;
	}

	public void setTrafficCount(Long trafficCount)
	{
		this.trafficCount = trafficCount;
	}

	public Integer getPriority()
	{
		return priority;
	}

	public void setPriority(Integer priority)
	{
		this.priority = priority;
	}

	public DocumentFlags getFlags()
	{
		return flags;
	}

	public void setFlags(DocumentFlags flags)
	{
		this.flags = flags;
	}

	public DocHashSig getHashSig()
	{
		return hashSig;
	}

	public void setHashSig(DocHashSig hashSig)
	{
		this.hashSig = hashSig;
	}

	public Note[] getNotes()
	{
		return notes;
	}

	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}

	public java.util.List<SharedAccess> getSharedAccessList()
	{
		return sharedAccessList;
	}

	/**
	 * Keeps the given list itself, so later changes through either reference show in both; with
	 * null, the next addSharedAccess throws a NullPointerException.
	 */
	public void setSharedAccessList(java.util.List<SharedAccess> sharedAccessList)
	{
		this.sharedAccessList = sharedAccessList;
	}

	public void addSharedAccess(SharedAccess sharedAccess)
	{
		sharedAccessList.add(sharedAccess);
	}
}
