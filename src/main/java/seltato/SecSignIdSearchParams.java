/*
 * Holds the criteria of a SecSign ID search. The fields array names the criteria through FIELD_
 * constants, and the matching value or Boolean flag holds what each criterion compares against.
 * The class has setters only; each setter stores its argument as given, and arrays are kept by
 * reference.
 */
package seltato;

/**
 * The values of a search for SecSign IDs: the fields searched (FIELD_* masks) and the value or flag of each.
 */
public class SecSignIdSearchParams
{
	/**
	 * Each constant is a distinct power of two, so several combine with OR into one mask. For
	 * example, FIELD_FIRST_NAME | FIELD_CITY is 2 | 128 = 130, and all eleven constants together
	 * give 2047.
	 */
	public static final int FIELD_SECSIGNID_TYPE = 1;
	public static final int FIELD_FIRST_NAME = 2;
	public static final int FIELD_MIDDLE_NAME = 4;
	public static final int FIELD_FAMILY_NAME = 8;
	public static final int FIELD_COMPANY_NAME = 16;
	public static final int FIELD_STATE = 32;
	public static final int FIELD_ZIP_CODE = 64;
	public static final int FIELD_CITY = 128;
	public static final int FIELD_COUNTRY = 256;
	public static final int FIELD_EMAIL_ADDRESS = 512;
	public static final int FIELD_CERTIFICATE = 1024;

	/**
	 * Each entry is an int that can hold one FIELD_ value or an OR of several of them.
	 */
	private int[] fields;
	private String secSignIdType;
	private String firstName;
	private String middleName;
	private String familyName;
	private String companyName;
	private String state;
	private String zipCode;
	private String city;
	private String country;
	private String emailAddress;
	/**
	 * Raw encoded bytes, kept by reference, so later changes the caller makes to the array show
	 * here.
	 */
	private byte[] certificateBytes;
	/**
	 * Boxed Boolean: null leaves a flag unset, which is distinct from false; the same holds for
	 * the flags below.
	 */
	private Boolean hasFirstName;
	private Boolean hasMiddleName;
	private Boolean hasFamilyName;
	private Boolean hasEmailAddress;
	private Boolean hasCompanyName;
	private Boolean hasState;
	private Boolean hasZipCode;
	private Boolean hasZipCodeFlag;
	private Boolean hasCountry;
	private Boolean hasCountryFlag;

	/**
	 * Replaces any earlier array and accepts null.
	 */
	public void setFields(int[] fields)
	{
		this.fields = fields;
	}

	public void setSecSignIdType(String secSignIdType)
	{
		this.secSignIdType = secSignIdType;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName)
	{
		this.middleName = middleName;
	}

	public void setFamilyName(String familyName)
	{
		this.familyName = familyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public void setCertificateBytes(byte[] certificateBytes)
	{
		this.certificateBytes = certificateBytes;
	}

	public void setHasFirstName(Boolean hasFirstName)
	{
		this.hasFirstName = hasFirstName;
	}

	public void setHasMiddleName(Boolean hasMiddleName)
	{
		this.hasMiddleName = hasMiddleName;
	}

	public void setHasFamilyName(Boolean hasFamilyName)
	{
		this.hasFamilyName = hasFamilyName;
	}

	public void setHasEmailAddress(Boolean hasEmailAddress)
	{
		this.hasEmailAddress = hasEmailAddress;
	}

	public void setHasCompanyName(Boolean hasCompanyName)
	{
		this.hasCompanyName = hasCompanyName;
	}

	public void setHasState(Boolean hasState)
	{
		this.hasState = hasState;
	}

	public void setHasZipCode(Boolean hasZipCode)
	{
		this.hasZipCode = hasZipCode;
	}

	public void setHasZipCodeFlag(Boolean hasZipCodeFlag)
	{
		this.hasZipCodeFlag = hasZipCodeFlag;
	}

	public void setHasCountry(Boolean hasCountry)
	{
		this.hasCountry = hasCountry;
	}

	public void setHasCountryFlag(Boolean hasCountryFlag)
	{
		this.hasCountryFlag = hasCountryFlag;
	}
}
