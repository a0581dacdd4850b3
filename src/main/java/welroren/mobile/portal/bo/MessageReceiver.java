/*
 * Holds one receiver address for the message whose ID is in sdeMessageId; unlike DraftReceiver, it
 * has no role field.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class MessageReceiver extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long sdeMessageId;
	/**
	 * The address is a plain String, and its format is not checked here.
	 */
	private String address;

	private static final String[] attributeNames = { "sdeMessageId", "address" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSdeMessageId()
	{
		return sdeMessageId;
	}

	public void setSdeMessageId(Long sdeMessageId)
	{
		this.sdeMessageId = sdeMessageId;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
}
