/*
 * Describes an external user as an Entity: company, e-mail address, first and last name, mobile
 * number and userId, each with a plain getter and setter.
 */
package welroren.user.bo;

import seltato.Entity;

public class ExternalUser extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "companyName", "emailAddress", "firstName", "lastName", "mobilePhoneNr", "userId" };

	private String companyName;
	private String emailAddress;
	private String firstName;
	private String lastName;
	private String mobilePhoneNr;
	/**
	 * A stored attribute of its own, separate from the entity ID that getExternalUserId reads;
	 * setting one leaves the other unchanged.
	 */
	private Long userId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Reads the inherited entity ID through getId, so this is not a field of this class;
	 * setExternalUserId writes the same value back through setId.
	 */
	public Long getExternalUserId() {
		return getId();
	}

	public void setExternalUserId(Long id) {
		setId(id);
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

//-- extra
//-- end extra
}
