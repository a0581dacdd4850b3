/*
 * Five switches, one per user detail (user name, first and last name, department, email address),
 * each stored as a Boolean attribute of the Entity and read through an is-getter.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class RemSigHstryConf extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "logUserName", "logFirstName", "logLastName", "logDepartment", "logEmailAddress" };

	/**
	 * Boxed so a switch can stay unset; each is-getter turns null into false, so an unset switch
	 * reads the same as one set to false, e.g. logDepartment null makes isLogDepartment return
	 * false.
	 */
	private Boolean logUserName;
	private Boolean logFirstName;
	private Boolean logLastName;
	private Boolean logDepartment;
	private Boolean logEmailAddress;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public boolean isLogUserName() {
		return Boolean.TRUE.equals(logUserName);
	}

	public void setLogUserName(Boolean logUserName) {
		this.logUserName = logUserName;
	}

	public boolean isLogFirstName() {
		return Boolean.TRUE.equals(logFirstName);
	}

	public void setLogFirstName(Boolean logFirstName) {
		this.logFirstName = logFirstName;
	}

	public boolean isLogLastName() {
		return Boolean.TRUE.equals(logLastName);
	}

	public void setLogLastName(Boolean logLastName) {
		this.logLastName = logLastName;
	}

	public boolean isLogDepartment() {
		return Boolean.TRUE.equals(logDepartment);
	}

	public void setLogDepartment(Boolean logDepartment) {
		this.logDepartment = logDepartment;
	}

	public boolean isLogEmailAddress() {
		return Boolean.TRUE.equals(logEmailAddress);
	}

	public void setLogEmailAddress(Boolean logEmailAddress) {
		this.logEmailAddress = logEmailAddress;
	}
}
