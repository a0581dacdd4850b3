/*
 * Holds a folder's own attributes and, beside them, its access entries, notes, current status and
 * shared accesses. defAttributes lists ten names, seven of them backed by fields here; parentId,
 * name and description have no field in this class.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class Folder extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String reference;
	private Date creationDate;
	/**
	 * startDate is a Long, while creationDate and endDate are Dates; SdeDocument keeps its
	 * startDate as a Date.
	 */
	private Long startDate;
	private Date endDate;
	/**
	 * status and statusId are two separate Long fields, and no code here keeps them in step.
	 */
	private Long status;
	private Long statusId;
	private Long trafficCount;
	/**
	 * folderAccess, notes, folderStatus and sharedAccessList are not among the attribute names.
	 */
	private FolderAccess[] folderAccess;
	private Note[] notes;
	private FolderStatus folderStatus;
	/**
	 * Starts as an empty ArrayList, so addSharedAccess works on a new folder without a prior
	 * setSharedAccessList call.
	 */
	private java.util.List<SharedAccess> sharedAccessList = new java.util.ArrayList<>();

	private static final String[] attributeNames = { "parentId", "name", "description", "reference", "creationDate", "startDate", "endDate", "status", "statusId", "trafficCount" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Long getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Long startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Long getStatus()
	{
		return status;
	}

	public void setStatus(Long status)
	{
		this.status = status;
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

	public FolderAccess[] getFolderAccess()
	{
		return folderAccess;
	}

	public void setFolderAccess(FolderAccess[] folderAccess)
	{
		this.folderAccess = folderAccess;
	}

	public Note[] getNotes()
	{
		return notes;
	}

	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}

	public FolderStatus getFolderStatus()
	{
		return folderStatus;
	}

	public void setFolderStatus(FolderStatus folderStatus)
	{
		this.folderStatus = folderStatus;
	}

	public java.util.List<SharedAccess> getSharedAccessList()
	{
		return sharedAccessList;
	}

	/**
	 * Stores the given list itself, so later changes through either reference show in both;
	 * passing null makes the next addSharedAccess throw a NullPointerException.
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
