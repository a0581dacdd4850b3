/*
 * A plain holder for a user profile: twelve value fields (lastChange and eleven strings), sixteen
 * Transmittable Booleans and seven Flag Booleans. Each field has a getter and setter that read or
 * write it directly. Nothing checks or links the fields, so a setter changes only its own field,
 * and a Transmittable can be set for an entry whose value is null.
 */
package seltato;

import java.util.Date;

/**
 * The profile of a user that the portal protocol exchanges: the entries, whether each one may be passed on to others, and the flags of the entries that are set.
 */
public class UserProfile
{
	private String title;
	/**
	 * The only value field that is not text; it holds the Date object that was passed in.
	 */
	private Date lastChange;
	private String name;
	private String pseudonym;
	private String firmName;
	private String street;
	private String postalCode;
	private String email;
	private String phone;
	private String fax;
	private String webSite;
	private String position;
	/**
	 * These are boxed Booleans, so each has three states: null when never set, true or false.
	 * Unboxing null into a boolean throws NullPointerException.
	 */
	private Boolean nameTransmittable;
	private Boolean pseudonymTransmittable;
	private Boolean firmNameTransmittable;
	private Boolean streetTransmittable;
	/**
	 * streetNumber, city and country have a Transmittable here but no value field, and so do
	 * personName, academicTitle, birthDate and gender below.
	 */
	private Boolean streetNumberTransmittable;
	private Boolean postalCodeTransmittable;
	private Boolean cityTransmittable;
	private Boolean countryTransmittable;
	private Boolean emailTransmittable;
	private Boolean phoneTransmittable;
	private Boolean faxTransmittable;
	private Boolean webSiteTransmittable;
	private Boolean personNameTransmittable;
	private Boolean academicTitleTransmittable;
	private Boolean birthDateTransmittable;
	private Boolean genderTransmittable;
	/**
	 * The seven flags cover academicTitle, birthDate, city, country, gender, personName and
	 * position.
	 */
	private Boolean academicTitleFlag;
	private Boolean birthDateFlag;
	private Boolean cityFlag;
	private Boolean countryFlag;
	private Boolean genderFlag;
	private Boolean personNameFlag;
	private Boolean positionFlag;

	/**
	 * title has no Transmittable or Flag field of its own in this class.
	 */
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Returns the stored Date itself, not a copy, so a caller that changes it changes this profile
	 * too.
	 */
	public Date getLastChange()
	{
		return lastChange;
	}

	/**
	 * Keeps the caller's Date object, so later changes to it show through getLastChange.
	 */
	public void setLastChange(Date lastChange)
	{
		this.lastChange = lastChange;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * name is paired with nameTransmittable only; personNameTransmittable and personNameFlag are
	 * separate fields with no link to it.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getPseudonym()
	{
		return pseudonym;
	}

	public void setPseudonym(String pseudonym)
	{
		this.pseudonym = pseudonym;
	}

	public String getFirmName()
	{
		return firmName;
	}

	public void setFirmName(String firmName)
	{
		this.firmName = firmName;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getFax()
	{
		return fax;
	}

	public void setFax(String fax)
	{
		this.fax = fax;
	}

	public String getWebSite()
	{
		return webSite;
	}

	public void setWebSite(String webSite)
	{
		this.webSite = webSite;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	/**
	 * Returns null, not false, when setNameTransmittable was never called; the same holds for each
	 * Transmittable and Flag getter below.
	 */
	public Boolean getNameTransmittable()
	{
		return nameTransmittable;
	}

	/**
	 * Accepts null, which puts the entry back into the unset state.
	 */
	public void setNameTransmittable(Boolean nameTransmittable)
	{
		this.nameTransmittable = nameTransmittable;
	}

	public Boolean getPseudonymTransmittable()
	{
		return pseudonymTransmittable;
	}

	public void setPseudonymTransmittable(Boolean pseudonymTransmittable)
	{
		this.pseudonymTransmittable = pseudonymTransmittable;
	}

	public Boolean getFirmNameTransmittable()
	{
		return firmNameTransmittable;
	}

	public void setFirmNameTransmittable(Boolean firmNameTransmittable)
	{
		this.firmNameTransmittable = firmNameTransmittable;
	}

	public Boolean getStreetTransmittable()
	{
		return streetTransmittable;
	}

	public void setStreetTransmittable(Boolean streetTransmittable)
	{
		this.streetTransmittable = streetTransmittable;
	}

	/**
	 * Set on its own; only street has a value field, and there is none for the street number.
	 */
	public Boolean getStreetNumberTransmittable()
	{
		return streetNumberTransmittable;
	}

	public void setStreetNumberTransmittable(Boolean streetNumberTransmittable)
	{
		this.streetNumberTransmittable = streetNumberTransmittable;
	}

	public Boolean getPostalCodeTransmittable()
	{
		return postalCodeTransmittable;
	}

	public void setPostalCodeTransmittable(Boolean postalCodeTransmittable)
	{
		this.postalCodeTransmittable = postalCodeTransmittable;
	}

	public Boolean getCityTransmittable()
	{
		return cityTransmittable;
	}

	public void setCityTransmittable(Boolean cityTransmittable)
	{
		this.cityTransmittable = cityTransmittable;
	}

	public Boolean getCountryTransmittable()
	{
		return countryTransmittable;
	}

	public void setCountryTransmittable(Boolean countryTransmittable)
	{
		this.countryTransmittable = countryTransmittable;
	}

	public Boolean getEmailTransmittable()
	{
		return emailTransmittable;
	}

	public void setEmailTransmittable(Boolean emailTransmittable)
	{
		this.emailTransmittable = emailTransmittable;
	}

	public Boolean getPhoneTransmittable()
	{
		return phoneTransmittable;
	}

	public void setPhoneTransmittable(Boolean phoneTransmittable)
	{
		this.phoneTransmittable = phoneTransmittable;
	}

	public Boolean getFaxTransmittable()
	{
		return faxTransmittable;
	}

	public void setFaxTransmittable(Boolean faxTransmittable)
	{
		this.faxTransmittable = faxTransmittable;
	}

	public Boolean getWebSiteTransmittable()
	{
		return webSiteTransmittable;
	}

	public void setWebSiteTransmittable(Boolean webSiteTransmittable)
	{
		this.webSiteTransmittable = webSiteTransmittable;
	}

	public Boolean getPersonNameTransmittable()
	{
		return personNameTransmittable;
	}

	public void setPersonNameTransmittable(Boolean personNameTransmittable)
	{
		this.personNameTransmittable = personNameTransmittable;
	}

	/**
	 * academicTitleTransmittable and academicTitleFlag stand apart from title; setting one leaves
	 * the others as they were.
	 */
	public Boolean getAcademicTitleTransmittable()
	{
		return academicTitleTransmittable;
	}

	public void setAcademicTitleTransmittable(Boolean academicTitleTransmittable)
	{
		this.academicTitleTransmittable = academicTitleTransmittable;
	}

	public Boolean getBirthDateTransmittable()
	{
		return birthDateTransmittable;
	}

	public void setBirthDateTransmittable(Boolean birthDateTransmittable)
	{
		this.birthDateTransmittable = birthDateTransmittable;
	}

	public Boolean getGenderTransmittable()
	{
		return genderTransmittable;
	}

	public void setGenderTransmittable(Boolean genderTransmittable)
	{
		this.genderTransmittable = genderTransmittable;
	}

	/**
	 * Returns the boxed value unchanged, so a test such as if (getAcademicTitleFlag()) must handle
	 * null first.
	 */
	public Boolean getAcademicTitleFlag()
	{
		return academicTitleFlag;
	}

	public void setAcademicTitleFlag(Boolean academicTitleFlag)
	{
		this.academicTitleFlag = academicTitleFlag;
	}

	public Boolean getBirthDateFlag()
	{
		return birthDateFlag;
	}

	public void setBirthDateFlag(Boolean birthDateFlag)
	{
		this.birthDateFlag = birthDateFlag;
	}

	public Boolean getCityFlag()
	{
		return cityFlag;
	}

	public void setCityFlag(Boolean cityFlag)
	{
		this.cityFlag = cityFlag;
	}

	public Boolean getCountryFlag()
	{
		return countryFlag;
	}

	public void setCountryFlag(Boolean countryFlag)
	{
		this.countryFlag = countryFlag;
	}

	public Boolean getGenderFlag()
	{
		return genderFlag;
	}

	public void setGenderFlag(Boolean genderFlag)
	{
		this.genderFlag = genderFlag;
	}

	public Boolean getPersonNameFlag()
	{
		return personNameFlag;
	}

	public void setPersonNameFlag(Boolean personNameFlag)
	{
		this.personNameFlag = personNameFlag;
	}

	/**
	 * Independent of setPosition: a profile can hold a position while positionFlag is null or
	 * false, and the reverse.
	 */
	public Boolean getPositionFlag()
	{
		return positionFlag;
	}

	/**
	 * Accepts null like the other setters; no default value is put in its place.
	 */
	public void setPositionFlag(Boolean positionFlag)
	{
		this.positionFlag = positionFlag;
	}
}
