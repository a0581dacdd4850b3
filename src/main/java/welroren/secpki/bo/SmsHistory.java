/*
 * Describes one SMS history entry as an Entity: a history ID, the userIdId and that user's name,
 * department and e-mail address, each held in a field with a plain getter and setter.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class SmsHistory extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each of the seven names matches a field below, in the same order; a new field needs its name
	 * added here as well.
	 */
	private static final String[] attributeNames = { "historyId", "userIdId", "userName", "firstName", "lastName", "department", "emailAddress" };

	private Long historyId;
	private Long userIdId;
	private String userName;
	private String firstName;
	private String lastName;
	private String department;
	private String emailAddress;

	@Override
	public String[] defAttributes() {
		// Hands out the static array itself, shared by every instance, so writing into it changes
		// the names for all of them.
		return attributeNames;
	}

	public Long getHistoryId() {
		return historyId;
	}

	public void setHistoryId(Long historyId) {
		this.historyId = historyId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
