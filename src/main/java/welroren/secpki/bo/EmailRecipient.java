/*
 * Ties one recipient address to a stored Email by emailId; a mail with several recipients needs
 * one such entity per address.
 */
package welroren.secpki.bo;

import seltato.Entity;

/** A recipient of a queued mail, after the diversions. */
public class EmailRecipient extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "emailId", "address" };

	private Long emailId;
	private String address;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setEmailId(Long emailId) { this.emailId = emailId; }

	public void setAddress(String address) { this.address = address; }
}
