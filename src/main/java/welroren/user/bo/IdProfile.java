/*
 * Holds a user's identity profile as an Entity: names and titles, address, birth data, phone
 * numbers and e-mail address with a verified flag for each, organisation details, directory object
 * IDs, the SecSign ID, language, IBAN and nationality. Each value has its own field, listed by
 * name in attributeNames in declaration order, and is set and read through plain accessors that do
 * no checks. The verification flags are Boolean objects and can stay null until
 * setPublicAndVerfiedDefaultValues turns the missing ones into false.
 */
package welroren.user.bo;

import java.util.Date;
import seltato.Entity;

public class IdProfile extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * adObjectGUID and adObjectSid are kept as strings, exactly as the caller passes them, with no
	 * format check.
	 */
	private String adObjectGUID;
	private String adObjectSid;
	private String address1;
	private String address2;
	private String attrAddition1;
	private String attrAddition2;
	private String birthCountry;
	/**
	 * The getter and setter pass the Date object itself, so a caller that changes it also changes
	 * the profile's birth date.
	 */
	private Date birthDate;
	private String birthPlace;
	private String city;
	private String co;
	private String companyName;
	private String country;
	private String department;
	private String emailAddress;
	/**
	 * null here means the flag was never set, which is not the same as FALSE; see
	 * setPublicAndVerfiedDefaultValues.
	 */
	private Boolean emailAddressVerifd;
	private Long extLdapDirId;
	private String firstName;
	/**
	 * identityVerified is not touched by setPublicAndVerfiedDefaultValues, so it can still be null
	 * after that call.
	 */
	private Boolean identityVerified;
	private String landlineNr;
	/**
	 * Inside this class only setPublicAndVerfiedDefaultValues assigns this flag; it has a getter
	 * but no setter.
	 */
	private Boolean landlineNrVerifd;
	private String language;
	private String lastName;
	private String mailSalutation;
	private String middleName;
	private String mobilPhoneNr;
	private Boolean mobilPhoneNrVerifd;
	private String nobilityTitle;
	private String position;
	private String salutation;
	private String secSignId;
	private String state;
	private String title;
	private Long userIdId;
	private String userPrincipalName;
	private String zipCode;
	/**
	 * setAnnotation keeps the array that is passed in, so later writes to that array change the
	 * stored annotation.
	 */
	private byte[] annotation;
	private String iban;
	private String nationality;

	/**
	 * Thirty-nine names, one for each field above and in the same order; a new field needs its
	 * name added here as well.
	 */
	private static final String[] attributeNames = { "adObjectGUID", "adObjectSid", "address1", "address2", "attrAddition1", "attrAddition2", "birthCountry", "birthDate", "birthPlace", "city", "co", "companyName", "country", "department", "emailAddress", "emailAddressVerifd", "extLdapDirId", "firstName", "identityVerified", "landlineNr", "landlineNrVerifd", "language", "lastName", "mailSalutation", "middleName", "mobilPhoneNr", "mobilPhoneNrVerifd", "nobilityTitle", "position", "salutation", "secSignId", "state", "title", "userIdId", "userPrincipalName", "zipCode", "annotation", "iban", "nationality" };

	@Override
	public String[] defAttributes()
	{
		// Returns the static array itself, shared by all profiles, not a copy.
		return attributeNames;
	}

	public String getAdObjectGUID()
	{
		return adObjectGUID;
	}

	public void setAdObjectGUID(String adObjectGUID)
	{
		this.adObjectGUID = adObjectGUID;
	}

	public String getAdObjectSid()
	{
		return adObjectSid;
	}

	public void setAdObjectSid(String adObjectSid)
	{
		this.adObjectSid = adObjectSid;
	}

	public String getAddress1()
	{
		return address1;
	}

	public void setAddress1(String address1)
	{
		this.address1 = address1;
	}

	public String getAddress2()
	{
		return address2;
	}

	public void setAddress2(String address2)
	{
		this.address2 = address2;
	}

	public String getAttrAddition1()
	{
		return attrAddition1;
	}

	public void setAttrAddition1(String attrAddition1)
	{
		this.attrAddition1 = attrAddition1;
	}

	public String getAttrAddition2()
	{
		return attrAddition2;
	}

	public void setAttrAddition2(String attrAddition2)
	{
		this.attrAddition2 = attrAddition2;
	}

	public String getBirthCountry()
	{
		return birthCountry;
	}

	public void setBirthCountry(String birthCountry)
	{
		this.birthCountry = birthCountry;
	}

	public Date getBirthDate()
	{
		return birthDate;
	}

	public void setBirthDate(Date birthDate)
	{
		this.birthDate = birthDate;
	}

	public String getBirthPlace()
	{
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace)
	{
		this.birthPlace = birthPlace;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getCo()
	{
		return co;
	}

	public void setCo(String co)
	{
		this.co = co;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getDepartment()
	{
		return department;
	}

	public void setDepartment(String department)
	{
		this.department = department;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	/**
	 * Stores the address exactly as given and leaves emailAddressVerifd alone, so a changed
	 * address keeps the old flag unless the caller resets it.
	 */
	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	/**
	 * Returns null, not false, until the flag is set or defaulted.
	 */
	public Boolean getEmailAddressVerifd()
	{
		return emailAddressVerifd;
	}

	public void setEmailAddressVerifd(Boolean emailAddressVerifd)
	{
		this.emailAddressVerifd = emailAddressVerifd;
	}

	public Long getExtLdapDirId()
	{
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId)
	{
		this.extLdapDirId = extLdapDirId;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public Boolean getIdentityVerified()
	{
		return identityVerified;
	}

	public void setIdentityVerified(Boolean identityVerified)
	{
		this.identityVerified = identityVerified;
	}

	public String getLandlineNr()
	{
		return landlineNr;
	}

	public void setLandlineNr(String landlineNr)
	{
		this.landlineNr = landlineNr;
	}

	public Boolean getLandlineNrVerifd()
	{
		return landlineNrVerifd;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getMailSalutation()
	{
		return mailSalutation;
	}

	public void setMailSalutation(String mailSalutation)
	{
		this.mailSalutation = mailSalutation;
	}

	public String getMiddleName()
	{
		return middleName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	/**
	 * Stores the number exactly as given; mobilPhoneNrVerifd is not reset when the number changes,
	 * so a new number keeps the old flag.
	 */
	public String getMobilPhoneNr()
	{
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr)
	{
		this.mobilPhoneNr = mobilPhoneNr;
	}

	public Boolean getMobilPhoneNrVerifd()
	{
		return mobilPhoneNrVerifd;
	}

	public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd)
	{
		this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
	}

	public String getNobilityTitle()
	{
		return nobilityTitle;
	}

	public void setNobilityTitle(String nobilityTitle)
	{
		this.nobilityTitle = nobilityTitle;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public String getSalutation()
	{
		return salutation;
	}

	public void setSalutation(String salutation)
	{
		this.salutation = salutation;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String getUserPrincipalName()
	{
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName)
	{
		this.userPrincipalName = userPrincipalName;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public void setAnnotation(byte[] annotation)
	{
		this.annotation = annotation;
	}

	public void setIban(String iban)
	{
		this.iban = iban;
	}

	public void setNationality(String nationality)
	{
		this.nationality = nationality;
	}

	/** Gives the verification flags that have no value yet their default, not verified. */
	public void setPublicAndVerfiedDefaultValues()
	{
		// Only null flags become FALSE; a flag that is already TRUE or FALSE keeps its value. For
		// example, with emailAddressVerifd TRUE and landlineNrVerifd null, the call leaves the
		// e-mail flag TRUE and sets the landline flag to FALSE, and a second call changes nothing
		// more.
		if (emailAddressVerifd == null) emailAddressVerifd = Boolean.FALSE;
		if (landlineNrVerifd == null) landlineNrVerifd = Boolean.FALSE;
		if (mobilPhoneNrVerifd == null) mobilPhoneNrVerifd = Boolean.FALSE;
	}
}
