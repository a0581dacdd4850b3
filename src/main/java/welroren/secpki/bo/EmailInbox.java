/*
 * Entity storing one inbox address, its only attribute; Email records refer to an inbox through
 * emailInboxId.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class EmailInbox extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String address;

	private static final String[] attributeNames = { "address" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
}
