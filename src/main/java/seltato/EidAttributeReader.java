package seltato;

import java.text.ParseException;

/**
 * Reads user information for eIDAS
 *
 * */
public class EidAttributeReader {
	/**
	 * False both when DocumentValidity was absent and when its status was not VALID, so callers
	 * cannot tell these two cases apart.
	 */
	private boolean documentValid;

	private String documentType;
	private String issuingState;
	private String dateOfExpiry;

	private String givenNames;
	private String familyNames;
	private String artisticName;
	private String academicTitle;
	private String dateOfBirth;
	private String placeOfBirth;
	private String nationality;
	private String birthName;
	private String street;
	private String city;
	private String state;
	private String country;
	private String zipCode;
	private String communityId;

	// Optional Attributes
	private String residencePermitI;
	private String restrictedId;
	private String restrictedId2;

	// Verifications
	private Boolean ageFulfils;
	/**
	 * These verification fields stay null when the response holds no matching attribute.
	 */
	private Integer age;
	private Boolean communityFulfils;
	private String communityIdRequest;

	private String transactionAttestationFormat;
	private String transactionAttestationData;

	private EidLevelOfAssurance levelOfAssurance;
	/**
	 * Each is TRUE when its element was present in the EIDType value and null otherwise, never
	 * FALSE.
	 */
	private Boolean cardCertified;
	private Boolean seCertified;
	private Boolean seEndorsed;
	private Boolean hwKeyStore;

	public EidAttributeReader(SamlResponse samlResponse) throws ParseException {
		// Attributes are read in response order. A repeated name overwrites the earlier value, and
		// names not listed below are ignored.
		for (ParsedSignature attr : samlResponse.getAttributes()) {
			// A switch on a null String throws NullPointerException, so every attribute needs a
			// Name.
			switch (attr.getAttribute("Name")) {
				case "DocumentValidity":
					readDocumentValidity(attr);
					break;
				case "DocumentType":
					readDocumentType(attr);
					break;
				case "IssuingState":
					readIssuingState(attr);
					break;
				case "DateOfExpiry":
					readDateOfExpiry(attr);
					break;
				case "GivenNames":
					readGivenNames(attr);
					break;
				case "FamilyNames":
					readFamilyNames(attr);
					break;
				case "ArtisticName":
					readArtisticName(attr);
					break;
				case "AcademicTitle":
					readAcademicTitle(attr);
					break;
				case "DateOfBirth":
					readDateOfBirth(attr);
					break;
				case "PlaceOfBirth":
					readPlaceOfBirth(attr);
					break;
				case "Nationality":
					readNationality(attr);
					break;
				case "BirthName":
					readBirthName(attr);
					break;
				case "PlaceOfResidence":
					readPlaceOfResidence(attr);
					break;
				case "CommunityID":
					readCommunityId(attr);
					break;
				case "ResidencePermitI":
					readResidencePermitI(attr);
					break;
				case "RestrictedID":
					readRestrictedId(attr);
					break;
				case "AgeVerification":
					readAgeVerification(attr);
					break;
				case "PlaceVerification":
					readCommunityIdVerification(attr);
					break;
				case "TransactionAttestation":
					readTransactionAttestation(attr);
					break;
				case "LevelOfAssurance":
					readLevelOfAssurance(attr);
					break;
				case "EIDType":
					readEidType(attr);
					break;
			}
		}
	}


	private final void readEidType(ParsedSignature attr) throws ParseException {
		// Only the presence of each element is checked, not its text.
		if (attr.getChild("AttributeValue").hasChild("CardCertified")) {
			cardCertified = Boolean.TRUE;
		}
		if (attr.getChild("AttributeValue").hasChild("SECertified")) {
			seCertified = Boolean.TRUE;
		}
		if (attr.getChild("AttributeValue").hasChild("SEEndorsed")) {
			seEndorsed = Boolean.TRUE;
		}
		if (attr.getChild("AttributeValue").hasChild("HWKeyStore")) {
			hwKeyStore = Boolean.TRUE;
		}
	}


	private final void readLevelOfAssurance(ParsedSignature attr) throws ParseException {
		levelOfAssurance = EidLevelOfAssurance.fromUrl(attr.getChild("AttributeValue").getText());
	}

	private final void readTransactionAttestation(ParsedSignature attr) throws ParseException {
		transactionAttestationFormat = attr.getChild("AttributeValue").getChild("TransactionAttestationFormat").getText();
		transactionAttestationData = attr.getChild("AttributeValue").getChild("TransactionAttestationData").getText();
	}

	private final void readCommunityIdVerification(ParsedSignature attr) throws ParseException {
		this.communityIdRequest = attr.getChild("AttributeValue").getChild("Request").getChild("CommunityID").getText();
		// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
		// false.
		this.communityFulfils = Boolean.valueOf(attr.getChild("AttributeValue").getChild("Result").getChild("FulfilsRequest").getText());
	}

	private final void readAgeVerification(ParsedSignature attr) throws ParseException {
		// Integer.valueOf throws an unchecked NumberFormatException for non-numeric text, and it
		// is not caught by the constructor.
		this.age = Integer.valueOf(attr.getChild("AttributeValue").getChild("Request").getChild("Age").getText());
		this.ageFulfils = Boolean.valueOf(attr.getChild("AttributeValue").getChild("Result").getChild("FulfilsRequest").getText());
	}

	private final void readRestrictedId(ParsedSignature attr) throws ParseException {
		// ID and ID2 are read independently, so either one may stay null.
		if (attr.getChild("AttributeValue").hasChild("ID")) {
			this.restrictedId = attr.getChild("AttributeValue").getChild("ID").getText();
		}
		if (attr.getChild("AttributeValue").hasChild("ID2")) {
			this.restrictedId2 = attr.getChild("AttributeValue").getChild("ID2").getText();
		}
	}

	private final void readResidencePermitI(ParsedSignature attr) throws ParseException {
		this.residencePermitI = attr.getChild("AttributeValue").getText();
	}


	private final void readCommunityId(ParsedSignature attr) throws ParseException {
		this.communityId = attr.getChild("AttributeValue").getText();
	}

	private final void readPlaceOfResidence(ParsedSignature attr) throws ParseException {
		// Only a StructuredPlace is read. Any other form leaves all five parts null, and each part
		// is set only when its element is present.
		if (attr.getChild("AttributeValue").hasChild("StructuredPlace")) {
			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("Street")) {
				this.street = attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("Street").getText();
			}

			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("City")) {
				this.city = attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("City").getText();
			}

			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("State")) {
				this.state = attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("State").getText();
			}

			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("Country")) {
				this.country = attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("Country").getText();
			}

			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("ZipCode")) {
				this.zipCode = attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("ZipCode").getText();
			}
		}
	}

	private final void readBirthName(ParsedSignature attr) throws ParseException {
		birthName = attr.getChild("AttributeValue").getText();
	}

	private final void readNationality(ParsedSignature attr) throws ParseException {
		nationality = attr.getChild("AttributeValue").getText();
	}

	private final void readPlaceOfBirth(ParsedSignature attr) throws ParseException {
		// A FreetextPlace takes precedence over a StructuredPlace. If neither is present,
		// placeOfBirth keeps its previous value.
		if (attr.getChild("AttributeValue").hasChild("FreetextPlace")) {
			placeOfBirth = attr.getChild("AttributeValue").getChild("FreetextPlace").getText();
		}
		else if (attr.getChild("AttributeValue").hasChild("StructuredPlace")) {
			// Street, City, Country and ZipCode are joined with ", " in that order, and State is
			// not used. For example, City "Bonn" with ZipCode "53111" gives "Bonn, 53111", and an
			// empty structure gives "".
			placeOfBirth = "";
			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("Street")) {
				placeOfBirth += attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("Street").getText();
			}
			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("City")) {
				// The separator depends on what has been written so far, so an empty leading part
				// does not produce a leading comma.
				if (!placeOfBirth.isEmpty()) {
					placeOfBirth += ", ";
				}
				placeOfBirth += attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("City").getText();
			}
			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("Country")) {
				if (!placeOfBirth.isEmpty()) {
					placeOfBirth += ", ";
				}
				placeOfBirth += attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("Country").getText();
			}
			if (attr.getChild("AttributeValue").getChild("StructuredPlace").hasChild("ZipCode")) {
				if (!placeOfBirth.isEmpty()) {
					placeOfBirth += ", ";
				}
				placeOfBirth += attr.getChild("AttributeValue").getChild("StructuredPlace").getChild("ZipCode").getText();
			}
		}
	}

	private final void readDateOfBirth(ParsedSignature attr) throws ParseException {
		if (attr.getChild("AttributeValue").hasChild("DateValue")) {
			// DateValue is taken as is, without reformatting.
			dateOfBirth = attr.getChild("AttributeValue").getChild("DateValue").getText();
		} else {
			String dateString = attr.getChild("AttributeValue").getChild("DateString").getText();
			// DateString must hold at least eight characters as yyyymmdd, otherwise substring
			// throws StringIndexOutOfBoundsException. Extra characters are dropped, and "19640812"
			// becomes "1964-08-12".
			dateOfBirth = dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8);
		}
	}

	private final void readAcademicTitle(ParsedSignature attr) throws ParseException {
		academicTitle = attr.getChild("AttributeValue").getText();
	}

	private final void readArtisticName(ParsedSignature attr) throws ParseException {
		artisticName = attr.getChild("AttributeValue").getText();
	}

	private final void readFamilyNames(ParsedSignature attr) throws ParseException {
		familyNames = attr.getChild("AttributeValue").getText();
	}

	private final void readGivenNames(ParsedSignature attr) throws ParseException {
		givenNames = attr.getChild("AttributeValue").getText();
	}

	private final void readDateOfExpiry(ParsedSignature attr) throws ParseException {
		dateOfExpiry = attr.getChild("AttributeValue").getText();
	}

	private final void readIssuingState(ParsedSignature attr) throws ParseException {
		issuingState = attr.getChild("AttributeValue").getText();
	}

	private final void readDocumentType(ParsedSignature attr) throws ParseException {
		documentType = attr.getChild("AttributeValue").getText();
	}

	private final void readDocumentValidity(ParsedSignature attr) throws ParseException {
		// The status comparison ignores letter case, so "valid" and "Valid" also count as valid.
		if (attr.getChild("AttributeValue").getChild("Status").getText().equalsIgnoreCase("VALID")) {
			documentValid = true;
		}
		else {
			// The unexpected status text is logged as is before the document is marked invalid.
			Log.warn("eID document is not valid but \"" + attr.getChild("AttributeValue").getChild("Status").getText() + "\"");
			documentValid = false;
		}
	}

	/**
	 * Shows if requested document is valid or not. Validity is set to true when eID document is valid
	 *
	 * @return true if document is valid.
	 */
	public boolean getDocumentValid() {
		return documentValid;
	}

	/**
	 * Requested document type.
	 *
	 */
	public String getDocumentType() {
		return documentType;
	}

	/**
	 * Requested issuing state of requested document
	 *
	 * @return issuing state of requested document
	 */
	public String getIssuingState() {
		return issuingState;
	}

	/**
	 * Requested expire date of document
	 *
	 * @return requested expire date of document
	 */
	public String getDateOfExpiry() {
		return dateOfExpiry;
	}

	/**
	 * @return true if the user fulfils the requested age verification
	 */
	public Boolean getAgeFulfils() {
		// Null when the response held no AgeVerification attribute.
		return ageFulfils;
	}

	/**
	 * @return age which was requested for the age verification
	 */
	public Integer getAge() {
		return age;
	}
	

	/**
	 * 
	 * Community Id of the user.
	 * 
	 * */
	public String getCommunityId() {
		return communityId;
	}
	
	/**
	 * 
	 * Street of the user's place of residence, read from the structured place.
	 * 
	 * */
	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public String getZipCode() {
		return zipCode;
	}

	/**
	 * @return true if requested community-id corresponds to user's community-id
	 */
	public Boolean getCommunityFulfils() {
		// Null when the response held no PlaceVerification attribute.
		return communityFulfils;
	}

	/**
	 * @return community-id which was requested for the place verification
	 */
	public String getCommunityIdRequest() {
		return communityIdRequest;
	}

	public String getTransactionAttestationFormat() {
		return transactionAttestationFormat;
	}

	public String getTransactionAttestationData() {
		return transactionAttestationData;
	}

	public EidLevelOfAssurance getLevelOfAssurance() {
		return levelOfAssurance;
	}

	public Boolean getCardCertified() {
		return cardCertified;
	}

	public Boolean getSeCertified() {
		return seCertified;
	}

	public Boolean getSeEndorsed() {
		return seEndorsed;
	}

	public Boolean getHwKeyStore() {
		return hwKeyStore;
	}

    /**
     * Returns the given names of the user from requested eIDAS document
     *
     * @return given names of user
     */
	public String getGivenNames() {
		return givenNames;
	}

	/**
	 * Returns the family names of the user from requested eIDAS document
	 *
	 * @return family names of user
	 */
	public String getFamilyNames() {
		return familyNames;
	}

	/**
	 * Returns the artistic name of the user from requested eIDAS document
	 *
	 * @return artistic name of user
	 */
	public String getArtisticName() {
		return artisticName;
	}

	/**
	 * Returns the academic title of the user from requested eIDAS document
	 *
	 * @return academic title of user
	 */
	public String getAcademicTitle() {
		return academicTitle;
	}

	/**
	 * Returns the date of birth of the user from requested eIDAS document
	 *
	 * @return date of birth of user as yyyy-mm-dd string format
	 */
	public String getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * Returns the place of birth of the user from requested eIDAS document
	 *
	 * @return place of birth of user
	 */
	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	/**
	 * Returns the nationality of the user from requested eIDAS document
	 *
	 * @return nationality of user
	 */
	public String getNationality() {
		return nationality;
	}

	/**
	 * Returns the birth name of the user from requested eIDAS document
	 *
	 * @return birth name of user
	 */
	public String getBirthName() {
		return birthName;
	}

	public String getResidencePermitI() {
		return residencePermitI;
	}


	/**
	 * Returns the pseudonymous identifier from requested eIDAS document
	 *
	 * @return pseudonymous identifier from requested eIDAS document.
	 */
	public String getRestrictedId() {
		return restrictedId;
	}

	/**
	 * Returns the cross-provider identifier from requested eIDAS document
	 *
	 * @return cross-provider identifier from requested eIDAS document.
	 */
	public String getRestrictedId2() {
		return restrictedId2;
	}

}
