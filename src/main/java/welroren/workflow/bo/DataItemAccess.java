package welroren.workflow.bo;

import seltato.Entity;

/** The grant of a data item to a user group, as ProcessAccess grants a data process. */
public class DataItemAccess extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "userGroupId", "dataItemId" };

	private Long userGroupId;
	private Long dataItemId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserGroupId() { return userGroupId; }
	public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
	public Long getDataItemId() { return dataItemId; }
	public void setDataItemId(Long dataItemId) { this.dataItemId = dataItemId; }
}
