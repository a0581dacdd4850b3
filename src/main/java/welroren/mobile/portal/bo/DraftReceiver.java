/*
 * Holds one receiver of a message draft: the draft's ID, an address string and an Integer role.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class DraftReceiver extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long messageDraftId;
	private String address;
	/**
	 * No range is checked for role here, and it is an Integer, while DocStatusHstry keeps its role
	 * as a Long.
	 */
	private Integer role;

	private static final String[] attributeNames = { "messageDraftId", "address", "role" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getMessageDraftId()
	{
		return messageDraftId;
	}

	public void setMessageDraftId(Long messageDraftId)
	{
		this.messageDraftId = messageDraftId;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public Integer getRole()
	{
		return role;
	}

	public void setRole(Integer role)
	{
		this.role = role;
	}
}
