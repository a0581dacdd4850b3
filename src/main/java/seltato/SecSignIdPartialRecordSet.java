/*
 * Carries the text columns of a SecPKI user query as parallel arrays, so one index across all
 * arrays stands for one SecSign ID. Each setter keeps the array it is given, and each getter hands
 * back that same array, so changes made on either side show through. Nothing here checks that the
 * arrays have the same length or are non-null.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The plain values of the SecSign IDs that a user query of the SecPKI service returns, one array entry an ID.
 */
public class SecSignIdPartialRecordSet extends SecPKIResponse
{
	/**
	 * Serialization version of this class; Java serialization refuses a stream whose stored value
	 * differs from this one.
	 */
	private static final long serialVersionUID = 100242L;

	/**
	 * Entry i of every other array belongs to the ID at entry i here.
	 */
	private String[] secSignIds;
	private String[] secSignIdTypes;
	private String[] firstNames;
	private String[] middleNames;
	private String[] familyNames;
	private String[] emailAddresses;
	private String[] companyNames;
	private String[] cities;
	private String[] zipCodes;
	private String[] states;
	private String[] countries;

	public String[] getSecSignIds()
	{
		return secSignIds;
	}

	/**
	 * Stores the reference itself, not a copy; the other setters do the same.
	 */
	public void setSecSignIds(String[] secSignIds)
	{
		this.secSignIds = secSignIds;
	}

	public String[] getSecSignIdTypes()
	{
		return secSignIdTypes;
	}

	public void setSecSignIdTypes(String[] secSignIdTypes)
	{
		this.secSignIdTypes = secSignIdTypes;
	}

	public String[] getFirstNames()
	{
		return firstNames;
	}

	public void setFirstNames(String[] firstNames)
	{
		this.firstNames = firstNames;
	}

	public String[] getMiddleNames()
	{
		return middleNames;
	}

	public void setMiddleNames(String[] middleNames)
	{
		this.middleNames = middleNames;
	}

	public String[] getFamilyNames()
	{
		return familyNames;
	}

	public void setFamilyNames(String[] familyNames)
	{
		this.familyNames = familyNames;
	}

	public String[] getEmailAddresses()
	{
		return emailAddresses;
	}

	public void setEmailAddresses(String[] emailAddresses)
	{
		this.emailAddresses = emailAddresses;
	}

	public String[] getCompanyNames()
	{
		return companyNames;
	}

	public void setCompanyNames(String[] companyNames)
	{
		this.companyNames = companyNames;
	}

	public String[] getCities()
	{
		return cities;
	}

	public void setCities(String[] cities)
	{
		this.cities = cities;
	}

	public String[] getZipCodes()
	{
		return zipCodes;
	}

	public void setZipCodes(String[] zipCodes)
	{
		this.zipCodes = zipCodes;
	}

	public String[] getStates()
	{
		return states;
	}

	public void setStates(String[] states)
	{
		this.states = states;
	}

	public String[] getCountries()
	{
		return countries;
	}

	public void setCountries(String[] countries)
	{
		this.countries = countries;
	}
}
