/*
 * A user ID within an organisation that points to a person by personId and can also hold the
 * loaded Person, a PIN, type fields and the certificates added to it. toString(boolean) builds a
 * display name from that Person.
 */
package welroren.user.bo;

import seltato.Entity;
import welroren.pintan.bo.Pin;

public class UserId extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long orgId;
	private Long personId;
	private Pin pin;
	private Long userIdId;
	private Integer userIdType;
	private Long userIdTypeId;
	private Person person;
	/**
	 * The list is final and starts empty; addUserCertificate only appends, so the ArrayList keeps
	 * duplicates and null entries, and nothing in this class removes them.
	 */
	private final java.util.List<UserCertificate> userCertificates = new java.util.ArrayList<>();

	/**
	 * Only four fields are named; pin, userIdId, person and the certificate list are absent from
	 * the list.
	 */
	private static final String[] attributeNames = { "orgId", "personId", "userIdType", "userIdTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getPersonId()
	{
		return personId;
	}

	public Pin getPin()
	{
		return pin;
	}

	public void setPin(Pin pin)
	{
		this.pin = pin;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public Integer getUserIdType()
	{
		return userIdType;
	}

	public Long getUserIdTypeId()
	{
		return userIdTypeId;
	}

	public void setUserIdTypeId(Long userIdTypeId)
	{
		this.userIdTypeId = userIdTypeId;
	}

	public Person getPerson()
	{
		return person;
	}

	public void setPerson(Person person)
	{
		this.person = person;
	}

	/** Adds a certificate that belongs to this user. */
	public void addUserCertificate(UserCertificate certificate)
	{
		userCertificates.add(certificate);
	}

	public UserCertificate[] getUserCertificates()
	{
		// Returns a new array on each call, so changing the array does not change the list, though
		// the certificates in it are shared.
		return userCertificates.toArray(new UserCertificate[0]);
	}

	/** The person's name or e-mail address, else the key; with details, the key and org are added. */
	public String toString(boolean details)
	{
		String name = null;
		if (person != null)
		{
			// Null name parts count as empty, and trim drops the extra space: first name Ann with
			// a null last name gives Ann, and two null parts give an empty string, which falls
			// back to the e-mail.
			name = ((person.getFirstName() == null ? "" : person.getFirstName()) + " " + (person.getLastName() == null ? "" : person.getLastName())).trim();
			if (name.isEmpty())
				name = person.getEmail();
		}
		if (name == null || name.isEmpty())
			return toString();
		// With details and orgId 7, this yields Ann, then in brackets the result of toString() and
		// org 7; a null orgId prints as null.
		return details ? name + " (" + toString() + ", org " + orgId + ")" : name;
	}
}
