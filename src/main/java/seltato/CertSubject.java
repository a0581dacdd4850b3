/*
 * Resolves the subject fields of a certificate from a certificate profile and from values the
 * caller supplies, then exposes them through getters. The constructor treats all ten fields alike:
 * the profile's rule for a field decides whether it is dropped, filled or required, and a
 * non-empty profile value wins over the caller's value. A field whose rule demands a value but
 * ends up empty aborts construction with a ParseException. getCommonName joins title, given name
 * and surname into one space-separated string.
 */
package seltato;

import java.text.ParseException;

import welroren.ca.certmanage.bo.CertProfile;

public class CertSubject {

	/**
	 * Each field holds its resolved value: null when the rule is 1, otherwise the profile value or
	 * the caller's value, which may itself be null or empty unless the rule is 3.
	 */
	private String givenName;
	private String surname;
	private String title;
	private String country;
	private String state;
	private String locality;
	private String streetAddress;
	private String postalCode;
	private String organization;
	private String organizationalUnit;
	
	// Field rules from the profile: 1 = field is not used, 3 = field is mandatory.
	// A value set in the profile takes precedence over the caller's value.
	public CertSubject(CertProfile profile, 
					   String profileGivenName, String profileSurname, String profileTitle, 
					   String profileOrgName, String profileOrgUnit,
					   String profileCountry, String profileState, String profileLocality, 
					   String profilePostalCode, String profileStreetAddress) throws ParseException {
		
		// Each rule getter must return a non-null number, since intValue is called on it directly.
		// A rule other than 1 or 3 takes the value the same way but never throws, so the field
		// becomes optional.
		int gnRule = profile.getGivenNameRule().intValue();
		if(gnRule == 1) {
			givenName = null;			
		} else {
			String cpGn = profile.getGivenName();
			// A profile value counts only when StringUtils.isNotEmpty accepts it; otherwise the
			// caller's argument is used as it is, even if it is null or empty.
			if(StringUtils.isNotEmpty(cpGn)) {
				givenName = cpGn;	
			} else {
				givenName = profileGivenName;
			}
			// The mandatory check runs after the fallback, so it fails only when both sources are
			// empty. Fields are checked in a fixed order from given name to organizational unit,
			// and the first failure stops construction; with given name and country both required
			// and missing, only the given-name error is reported.
			if(StringUtils.isEmpty(givenName) && gnRule == 3) {
				throw new ParseException("The subject's given name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		// Surname, title and each later field repeat the given-name pattern with their own rule,
		// profile value and caller argument.
		int snRule = profile.getSurnameRule().intValue();
		if(snRule == 1) {
			surname = null;			
		} else {
			String cpSn = profile.getSurname();
			if(StringUtils.isNotEmpty(cpSn)) {
				surname = cpSn;	
			} else {
				surname = profileSurname;
			}
			if(StringUtils.isEmpty(surname) && snRule == 3) {
				throw new ParseException("The subject's surname is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int tlRule = profile.getTitleRule().intValue();
		if(tlRule == 1) {
			title = null;			
		} else {
			String cpTl = profile.getTitle();
			if(StringUtils.isNotEmpty(cpTl)) {
				title = cpTl;	
			} else {
				title = profileTitle;
			}
			if(StringUtils.isEmpty(title) && tlRule == 3) {
				throw new ParseException("The subject's title is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int ctyRule = profile.getCountryRule().intValue();
		if(ctyRule == 1) {
			country = null;			
		} else {
			String cpCty = profile.getCountry();
			if(StringUtils.isNotEmpty(cpCty)) {
				country = cpCty;	
			} else {
				country = profileCountry;
			}
			if(StringUtils.isEmpty(country) && ctyRule == 3) {
				throw new ParseException("The subject's country name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int stRule = profile.getStateRule().intValue();
		if(stRule == 1) {
			state = null;			
		} else {
			String cpSt = profile.getState();
			if(StringUtils.isNotEmpty(cpSt)) {
				state = cpSt;	
			} else {
				state = profileState;
			}
			if(StringUtils.isEmpty(state) && stRule == 3) {
				throw new ParseException("The subject's state or province is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int locRule = profile.getLocalityRule().intValue();
		if(locRule == 1) {
			locality = null;			
		} else {
			String cpLoc = profile.getLocality();
			if(StringUtils.isNotEmpty(cpLoc)) {
				locality = cpLoc;	
			} else {
				locality = profileLocality;
			}
			if(StringUtils.isEmpty(locality) && locRule == 3) {
				throw new ParseException("The subject's locality name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int adrRule = profile.getStreetAddressRule().intValue();
		if(adrRule == 1) {
			streetAddress = null;			
		} else {
			String cpAdr = profile.getStreetAddress();
			if(StringUtils.isNotEmpty(cpAdr)) {
				streetAddress = cpAdr;	
			} else {
				streetAddress = profileStreetAddress;
			}
			if(StringUtils.isEmpty(streetAddress) && adrRule == 3) {
				throw new ParseException("The subject's street address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int pcRule = profile.getPostalCodeRule().intValue();
		if(pcRule == 1) {
			postalCode = null;			
		} else {
			String cpPc = profile.getPostalCode();
			if(StringUtils.isNotEmpty(cpPc)) {
				postalCode = cpPc;	
			} else {
				postalCode = profilePostalCode;
			}
			if(StringUtils.isEmpty(postalCode) && pcRule == 3) {
				throw new ParseException("The subject's postal code is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		// The organization falls back to profileOrgName and the unit to profileOrgUnit, the two
		// caller arguments whose names differ from their fields.
		int oRule = profile.getOrganizationRule().intValue();
		if(oRule == 1) {
			organization = null;			
		} else {
			String cpO = profile.getOrganization();
			if(StringUtils.isNotEmpty(cpO)) {
				organization = cpO;	
			} else {
				organization = profileOrgName;
			}
			if(StringUtils.isEmpty(organization) && oRule == 3) {
				throw new ParseException("The subject's organizational name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}
		
		int outRule = profile.getOrganizationalUnitRule().intValue();
		if(outRule == 1) {
			organizationalUnit = null;			
		} else {
			String cpOut = profile.getOrganizationalUnit();
			if(StringUtils.isNotEmpty(cpOut)) {
				organizationalUnit = cpOut;	
			} else {
				organizationalUnit = profileOrgUnit;
			}
			if(StringUtils.isEmpty(organizationalUnit) && outRule == 3) {
				throw new ParseException("The subject's organizational unit name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.", 0);
			}
		}		
	}

	/** The common name: title, given name and surname, those that are set; null if none is. */
	public String getCommonName() {
		// Empty parts are dropped before joining, so no doubled spaces appear: title "Dr", no
		// given name and surname "Smith" give "Dr Smith".
		String name = String.join(" ", java.util.stream.Stream.of(title, givenName, surname)
				.filter(StringUtils::isNotEmpty).toArray(String[]::new));
		// When all three parts are null or empty the join yields an empty string, which is
		// reported as null.
		return name.isEmpty() ? null : name;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getSurname() {
		return surname;
	}

	public String getCountry() {
		return country;
	}

	public String getState() {
		return state;
	}

	public String getLocality() {
		return locality;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getOrganization() {
		return organization;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}
}
