/*
 * Records one document status change on top of StatusHstry: the old and new status IDs, the old
 * and new folder IDs, and a role, with getType fixed at 1.
 */
package welroren.mobile.portal.bo;

public class DocStatusHstry extends StatusHstry
{
	private static final long serialVersionUID = 20240101001L;

	private Long oldStatusId;
	private Long oldFolderId;
	private Long statusId;
	private Long folderId;
	private Long role;

	/**
	 * The first five names have no field in this class; the last five match the fields above, in
	 * declaration order.
	 */
	private static final String[] attributeNames = { "objectId", "description", "changeDate", "reference", "notice", "oldStatusId", "oldFolderId", "statusId", "folderId", "role" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOldStatusId()
	{
		return oldStatusId;
	}

	public void setOldStatusId(Long oldStatusId)
	{
		this.oldStatusId = oldStatusId;
	}

	public Long getOldFolderId()
	{
		return oldFolderId;
	}

	public void setOldFolderId(Long oldFolderId)
	{
		this.oldFolderId = oldFolderId;
	}

	public Long getStatusId()
	{
		return statusId;
	}

	public void setStatusId(Long statusId)
	{
		this.statusId = statusId;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	public Long getRole()
	{
		return role;
	}

	public void setRole(Long role)
	{
		this.role = role;
	}

	/**
	 * Returns 1 whatever the fields hold, where FolderStatusHstry returns 0.
	 */
	@Override
	public long getType()
	{
		return 1;
	}
}
