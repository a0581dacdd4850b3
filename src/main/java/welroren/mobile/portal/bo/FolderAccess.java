/*
 * Records what one access entry allows on the folder in folderId: read, add, change, remove and
 * propagate permissions, each a Boolean. It also holds the user ID, external user ID, shared
 * access ID and creation date the entry belongs to. All ten fields appear in attributeNames in
 * declaration order.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class FolderAccess extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long folderId;
	private Long userId;
	/**
	 * externalUserId is a String while userId is a Long; the class lets both be set at once and
	 * checks neither.
	 */
	private String externalUserId;
	private Long sharedAccessId;
	private Date creationDate;
	/**
	 * The permission fields are nullable and their getters return them unchanged, so null, false
	 * and true reach callers as three distinct states; unboxing a null one throws a
	 * NullPointerException.
	 */
	private Boolean readPermission;
	private Boolean addPermission;
	private Boolean changePermission;
	private Boolean removePermission;
	private Boolean propagatePermission;

	private static final String[] attributeNames = { "folderId", "userId", "externalUserId", "sharedAccessId", "creationDate", "readPermission", "addPermission", "changePermission", "removePermission", "propagatePermission" };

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

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public String getExternalUserId()
	{
		return externalUserId;
	}

	public void setExternalUserId(String externalUserId)
	{
		this.externalUserId = externalUserId;
	}

	public Long getSharedAccessId()
	{
		return sharedAccessId;
	}

	public void setSharedAccessId(Long sharedAccessId)
	{
		this.sharedAccessId = sharedAccessId;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Boolean getReadPermission()
	{
		return readPermission;
	}

	public void setReadPermission(Boolean readPermission)
	{
		this.readPermission = readPermission;
	}

	public Boolean getAddPermission()
	{
		return addPermission;
	}

	public void setAddPermission(Boolean addPermission)
	{
		this.addPermission = addPermission;
	}

	public Boolean getChangePermission()
	{
		return changePermission;
	}

	public void setChangePermission(Boolean changePermission)
	{
		this.changePermission = changePermission;
	}

	public Boolean getRemovePermission()
	{
		return removePermission;
	}

	public void setRemovePermission(Boolean removePermission)
	{
		this.removePermission = removePermission;
	}

	public Boolean getPropagatePermission()
	{
		return propagatePermission;
	}

	public void setPropagatePermission(Boolean propagatePermission)
	{
		this.propagatePermission = propagatePermission;
	}
}
