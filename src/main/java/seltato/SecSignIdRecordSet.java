/*
 * Adds to the inherited text columns the per-ID presence flags, encoded certificates, and numeric
 * user and organisation IDs, again as parallel arrays indexed like the inherited ones. Getters and
 * setters pass array references through unchanged. getUserId and getOrgId read a single element by
 * index.
 */
package seltato;

/**
 * The full answer of a user query of the SecPKI service: its status, and per SecSign ID the values, the flags, the certificate, the user and the organisation.
 */
public class SecSignIdRecordSet extends SecSignIdPartialRecordSet
{
	/**
	 * Boxed Boolean entries can be null as well as true or false; unboxing a null entry throws
	 * NullPointerException.
	 */
	private Boolean[] hasFirstNames;
	private Boolean[] hasMiddleNames;
	private Boolean[] hasFamilyNames;
	private Boolean[] hasEmailAddresses;
	private Boolean[] hasCompanyNames;
	private Boolean[] hasStates;
	private Boolean[] hasCities;
	private Boolean[] hasCountries;
	private Boolean[] hasZipCodes;
	private Boolean[] hasZipCodeFlags;
	private Boolean[] hasCountryFlags;
	/**
	 * One inner byte array per entry, each holding one certificate's encoding rather than a parsed
	 * certificate object.
	 */
	private byte[][] certificateBytes;
	/**
	 * Boxed Long, so any entry may be null and must be checked before unboxing.
	 */
	private Long[] userIds;
	private Long[] orgIds;

	public Boolean[] getHasFirstNames()
	{
		return hasFirstNames;
	}

	public void setHasFirstNames(Boolean[] hasFirstNames)
	{
		this.hasFirstNames = hasFirstNames;
	}

	public Boolean[] getHasMiddleNames()
	{
		return hasMiddleNames;
	}

	public void setHasMiddleNames(Boolean[] hasMiddleNames)
	{
		this.hasMiddleNames = hasMiddleNames;
	}

	public Boolean[] getHasFamilyNames()
	{
		return hasFamilyNames;
	}

	public void setHasFamilyNames(Boolean[] hasFamilyNames)
	{
		this.hasFamilyNames = hasFamilyNames;
	}

	public Boolean[] getHasEmailAddresses()
	{
		return hasEmailAddresses;
	}

	public void setHasEmailAddresses(Boolean[] hasEmailAddresses)
	{
		this.hasEmailAddresses = hasEmailAddresses;
	}

	public Boolean[] getHasCompanyNames()
	{
		return hasCompanyNames;
	}

	public void setHasCompanyNames(Boolean[] hasCompanyNames)
	{
		this.hasCompanyNames = hasCompanyNames;
	}

	public Boolean[] getHasStates()
	{
		return hasStates;
	}

	public void setHasStates(Boolean[] hasStates)
	{
		this.hasStates = hasStates;
	}

	public Boolean[] getHasCities()
	{
		return hasCities;
	}

	public void setHasCities(Boolean[] hasCities)
	{
		this.hasCities = hasCities;
	}

	public Boolean[] getHasCountries()
	{
		return hasCountries;
	}

	public void setHasCountries(Boolean[] hasCountries)
	{
		this.hasCountries = hasCountries;
	}

	public Boolean[] getHasZipCodes()
	{
		return hasZipCodes;
	}

	public void setHasZipCodes(Boolean[] hasZipCodes)
	{
		this.hasZipCodes = hasZipCodes;
	}

	public Boolean[] getHasZipCodeFlags()
	{
		return hasZipCodeFlags;
	}

	public void setHasZipCodeFlags(Boolean[] hasZipCodeFlags)
	{
		this.hasZipCodeFlags = hasZipCodeFlags;
	}

	public Boolean[] getHasCountryFlags()
	{
		return hasCountryFlags;
	}

	public void setHasCountryFlags(Boolean[] hasCountryFlags)
	{
		this.hasCountryFlags = hasCountryFlags;
	}

	public byte[][] getCertificateBytes()
	{
		return certificateBytes;
	}

	/**
	 * Keeps the outer array as given, so the inner arrays are shared with the caller as well.
	 */
	public void setCertificateBytes(byte[][] certificateBytes)
	{
		this.certificateBytes = certificateBytes;
	}

	public Long[] getUserIds()
	{
		return userIds;
	}

	public void setUserIds(Long[] userIds)
	{
		this.userIds = userIds;
	}

	public Long[] getOrgIds()
	{
		return orgIds;
	}

	public void setOrgIds(Long[] orgIds)
	{
		this.orgIds = orgIds;
	}

	/**
	 * Has no bounds or null check: an unset array throws NullPointerException, and an index
	 * outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public Long getUserId(int index)
	{
		return userIds[index];
	}

	/**
	 * Follows the same rules as getUserId, applied to orgIds.
	 */
	public Long getOrgId(int index)
	{
		return orgIds[index];
	}
}
