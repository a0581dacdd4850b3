/*
 * Holds one row of the export history as read-only values, since the class declares getters and no
 * setters. Its attribute list repeats every field in declaration order.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * The history of the exports of user addresses (letters to the users): the exported address, who
 * exported and who confirmed it, and the error of a failed export.
 */
public class BBSExportHstry extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userIdId;
	private Long personId;
	private String clientId;
	private String firstName;
	private String lastName;
	private String email;
	private String address1;
	private String address2;
	private String co;
	private String city;
	private String zip;
	private String state;
	private String country;
	private Boolean active;
	private String errorMsg;
	private Boolean firstLetter;
	private Long exportedBy;
	private Long confirmedBy;
	private Date dateCreated;

	/**
	 * Names each of the nineteen fields in declaration order; defAttributes hands out this same
	 * shared array on every call.
	 */
	private static final String[] attributeNames = { "userIdId", "personId", "clientId", "firstName", "lastName", "email", "address1", "address2", "co", "city", "zip", "state", "country", "active", "errorMsg", "firstLetter", "exportedBy", "confirmedBy", "dateCreated" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId() { return userIdId; }
	public Long getPersonId() { return personId; }
	public String getClientId() { return clientId; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getEmail() { return email; }
	public String getAddress1() { return address1; }
	public String getAddress2() { return address2; }
	public String getCo() { return co; }
	public String getCity() { return city; }
	public String getZip() { return zip; }
	public String getState() { return state; }
	public String getCountry() { return country; }
	/**
	 * Boolean getters such as this one may return null, not only true or false.
	 */
	public Boolean getActive() { return active; }
	public String getErrorMsg() { return errorMsg; }
	public Boolean getFirstLetter() { return firstLetter; }
	public Long getExportedBy() { return exportedBy; }
	public Long getConfirmedBy() { return confirmedBy; }
	/**
	 * Overrides the base Entity's getDateCreated, so any caller asking an Entity for its creation
	 * date gets this class's own dateCreated field rather than whatever the base implementation
	 * returns.
	 */
	@Override
	public Date getDateCreated() { return dateCreated; }
}
