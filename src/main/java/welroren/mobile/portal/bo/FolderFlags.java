/*
 * Keeps a deleted flag for the folder whose ID is in folderId.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class FolderFlags extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long folderId;
	/**
	 * A nullable Boolean returned unchanged by getDeleted, so an unset flag reads as null, not
	 * false.
	 */
	private Boolean deleted;

	private static final String[] attributeNames = { "folderId", "deleted" };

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

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}
}
