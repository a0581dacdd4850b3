/*
 * Holds an address book entry: a reference string, a note and an attached user profile, alongside
 * the attribute names that defAttributes returns.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.UserProfile;

public class AddressBookEntry extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String reference;
	private String note;
	private UserProfile profile;

	/**
	 * "owner" is listed here but has no field in this class, and profile has no entry in the list.
	 */
	private static final String[] attributeNames = { "reference", "note", "owner" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public UserProfile getProfile()
	{
		return profile;
	}

	public void setProfile(UserProfile profile)
	{
		this.profile = profile;
	}
}
