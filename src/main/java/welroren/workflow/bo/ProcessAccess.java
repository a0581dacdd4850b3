package welroren.workflow.bo;

import seltato.Entity;

/** The grant of a data process to a user group; with includeChildren the processes below it are granted too. */
public class ProcessAccess extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "userGroupId", "dataProcessId", "includeChildren" };

	private Long userGroupId;
	private Long dataProcessId;
	private Boolean includeChildren;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserGroupId() { return userGroupId; }
	public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
	public Long getDataProcessId() { return dataProcessId; }
	public void setDataProcessId(Long dataProcessId) { this.dataProcessId = dataProcessId; }
	public Boolean getIncludeChildren() { return includeChildren; }
	public void setIncludeChildren(Boolean includeChildren) { this.includeChildren = includeChildren; }
}
