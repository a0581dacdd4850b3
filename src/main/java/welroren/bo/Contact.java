/*
 * Holds an address and phone contact that belongs to a person or an organisation, with a contact
 * type, a country, and free-text region and remark. setPerson keeps personId in step with the
 * Person object. The country code and name are transient values set through their own setters.
 * validate requires a contact type and bounds each address field. toString shows the organisation
 * first, then the person, otherwise the inherited text.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.user.bo.Person;

public class Contact extends Entity
{
	
	private static final long serialVersionUID = 201903290001L;
	
	protected String co;
	
	protected String address1;
	
	protected String address2;
	
	protected String zipCode;
	
	protected String city;
	
	protected String telNr;
	
	protected String state;
	
	protected Long personId;

	protected Person person;
	
	protected Long orgId;
	
	protected Org org;
	
	protected Long contactTypeId;
	
	protected Long countryId;
	/** The ISO code and the name of the country, once resolved from countryId; not stored. */
	private transient String countryCode;
	private transient String countryName;
	
	private String region;
	
	private String remark;

	/**
	 * personID, orgID and countryID are spelled with a capital ID; region and remark are not
	 * listed.
	 */
	private static final String[] attributeNames = { "personID", "orgID", "contactTypeId", "co", "address1", "address2", "zipCode", "city", "telNr", "countryID", "state" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getCo() {
		return co;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getTelNr() {
		return telNr;
	}

	public String getState() {
		return state;
	}
	
	public Long getPersonId()
	{
		return personId;
	}

	public Person getPerson() {
		return person;
	}
	
	public Long getCountryId() {
		return countryId;
	}

	public String getRegion() {
		return region;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Passing null also clears personId. Otherwise personId takes person.getId() at the moment of
	 * the call.
	 */
	public void setPerson(Person person) {
		this.person = person;
		if(this.person!=null) this.personId=person.getId();
		else this.personId=null;
	}
	
	public Long getOrgId() {
		return orgId;
	}
	
	public Long getContactTypeId() {
		return contactTypeId;
	}

	public void setCo(String co) {
		this.co = co;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setTelNr(String telNr) {
		this.telNr = telNr;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Changes only the id; the person field is left as it is.
	 */
	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setContactTypeId(Long contactTypeId) {
		this.contactTypeId = contactTypeId;
	}
	
	@Override
	public void validate() throws FieldValidationException {
		super.validate();
		if(getContactTypeId()==null) throw new FieldValidationException(this, "contactTypeId", BoErrorType.REQUIRED);
		validateLength(getCo(), "co", 255);
		validateLength(getAddress1(), "address1", 100);
		validateLength(getAddress2(), "address2", 100);
		validateLength(getZipCode(), "zipCode", 20);
		validateLength(getCity(), "city", 100);
		validateLength(getTelNr(), "telNr", 40);
		validateLength(getState(), "state", 100);
	}
	
	@Override
	public String toString() {
		// Prefers the organisation over the person when both are set.
		if(org!=null) return org.toString();
		if(person!=null) return person.toString();
		return super.toString();
	}

}
