/*
 * A user group of an organisation with a sort order, optionally loaded member IDs, and maps named
 * dataItems and dataProcesses that are held alongside it.
 */
package welroren.user.bo;

import java.util.Map;

import seltato.Entity;

public class UserGroup extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * These are raw Map types, so the compiler checks no key or value types and callers must cast
	 * what they read.
	 */
	private Map dataItems;
	private Map dataProcesses;
	private Long orgId;
	private String sortOrder;
	private Long[] memberIds;

	/**
	 * The names list name and description, which are not fields of this class, with orgId and
	 * sortOrder; dataItems, dataProcesses and memberIds are not listed.
	 */
	private static final String[] attributeNames = { "name", "description", "orgId", "sortOrder" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Map getDataItems()
	{
		return dataItems;
	}

	public Map getDataProcesses()
	{
		return dataProcesses;
	}

	public void setDataItems(Map dataItems)
	{
		this.dataItems = dataItems;
	}

	public void setDataProcesses(Map dataProcesses)
	{
		this.dataProcesses = dataProcesses;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setSortOrder(String sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/** The user IDs of the members, when loaded with the group. */
	public Long[] getMemberIds()
	{
		return memberIds;
	}

	public void setMemberIds(Long[] memberIds)
	{
		this.memberIds = memberIds;
	}
}
