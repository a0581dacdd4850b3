/*
 * Records, through chained setters, which eID attributes a request asks for, then build turns that
 * state into a tree of ParsedSignature nodes rooted at an eid RequestedAttributes element. Each
 * field stays null until its setter runs, and build adds a child only for non-null fields, in a
 * fixed order that does not depend on the order of the setter calls. Simple flags become saml2
 * Attribute elements carrying Name and eid:RequiredAttribute. Verifications, attestation, level of
 * assurance, eID type and transaction info get nested AttributeValue content from private helpers.
 * toString repeats the same null checks to list what would be requested.
 */
package seltato;

/**
 * Helps you to build the RequestedAttributes element which contains the requested attribute elements.
 *
 * */
public class AttributeRequestBuilder {
	// eIDAS Attributes
	private Boolean documentValidity;
	/**
	 * Boxed Boolean fields hold three states: null means not requested and emits nothing, while
	 * false still emits the attribute with eid:RequiredAttribute set to "false".
	 */
	private Boolean documentType;
	private Boolean issuingState;
	private Boolean dateOfExpiry;
	private Boolean givenNames;
	private Boolean familyNames;
	private Boolean artisticName;
	private Boolean academicTitle;
	private Boolean dateOfBirth;
	private Boolean placeOfBirth;
	private Boolean nationality;
	private Boolean birthName;
	private Boolean placeOfResidence;
	private Boolean communityId;
	private Boolean residencePermitI;
	private Boolean restrictedId;
	// AgeVerification
	private Boolean ageVerification;
	/**
	 * Written as the eid:Age text only when ageVerification is non-null; setAgeVerification always
	 * assigns both fields together.
	 */
	private int age;
	// PlaceVerification
	private Boolean placeVerification;
	/**
	 * The community ID sent for place verification, distinct from the communityId flag that
	 * requests the CommunityID attribute itself.
	 */
	private String placeVerificationCommunityId;
	// TransactionInfo
	private String transactionInfo;
	// TransactionAttestation
	private String transactionAttestationFormat;
	/**
	 * Optional; it reaches the output only when transactionAttestationFormat is also set, because
	 * build checks only the format.
	 */
	private String transactionContext;
	// EID Level of Assurance
	private EidLevelOfAssurance levelOfAssurance;
	// eIDTypeContent choices:
	private Boolean cardCertified;
	/**
	 * Each of these four non-null values adds one ALLOWED or DENIED child under a single EIDType
	 * attribute; a null value leaves that child out.
	 */
	private Boolean seCertified;
	private Boolean seEndorsed;
	private Boolean hwKeyStore;

	/**
	 * DocumentType
	 *
	 * */
	public AttributeRequestBuilder setDocumentType(boolean value) {
		// Every setter returns this so calls can be chained; calling a setter again overwrites the
		// earlier value, and there is no way back to null for boolean flags.
		this.documentType = value;
		return this;
	}

	/**
	 * IssuingState
	 *
	 * */
	public AttributeRequestBuilder setIssuingState(boolean value) {
		this.issuingState = value;
		return this;
	}

	/**
	 * DateOfExpiry
	 *
	 * */
	public AttributeRequestBuilder setDateOfExpiry(boolean value) {
		this.dateOfExpiry = value;
		return this;
	}

	/**
	 * GivenNames
	 *
	 * */
	public AttributeRequestBuilder setGivenNames(boolean value) {
		this.givenNames = value;
		return this;
	}

	/**
	 * FamilyNames
	 *
	 * */
	public AttributeRequestBuilder setFamilyNames(boolean value) {
		this.familyNames = value;
		return this;
	}

	/**
	 * ArtisticName
	 *
	 * */
	public AttributeRequestBuilder setArtisticName(boolean value) {
		this.artisticName = value;
		return this;
	}

	/**
	 * AcademicTitle
	 *
	 * */
	public AttributeRequestBuilder setAcademicTitle(boolean value) {
		this.academicTitle = value;
		return this;
	}

	/**
	 * DateOfBirth
	 *
	 * */
	public AttributeRequestBuilder setDateOfBirth(boolean value) {
		this.dateOfBirth = value;
		return this;
	}

	/**
	 * PlaceOfBirth
	 *
	 * */
	public AttributeRequestBuilder setPlaceOfBirth(boolean value) {
		this.placeOfBirth = value;
		return this;
	}

	/**
	 * Nationality
	 *
	 * */
	public AttributeRequestBuilder setNationality(boolean value) {
		this.nationality = value;
		return this;
	}

	/**
	 * BirthName
	 *
	 * */
	public AttributeRequestBuilder setBirthName(boolean value) {
		this.birthName = value;
		return this;
	}

	/**
	 * PlaceOfResidence
	 *
	 * */
	public AttributeRequestBuilder setPlaceOfResidence(boolean value) {
		this.placeOfResidence = value;
		return this;
	}

	/**
	 * CommunityID
	 *
	 * */
	public AttributeRequestBuilder setCommunityId(boolean value) {
		this.communityId = value;
		return this;
	}

	/**
	 * ResidencePermitI
	 *
	 * */
	public AttributeRequestBuilder setResidencePermitI(boolean value) {
		this.residencePermitI = value;
		return this;
	}

	/**
	 * RestrictedID
	 *
	 * */
	public AttributeRequestBuilder setRestrictedId(boolean value) {
		this.restrictedId = value;
		return this;
	}

	/**
	 * AgeVerification with age as parameter for age verification
	 *
	 * */
	public AttributeRequestBuilder setAgeVerification(boolean value, int age) {
		// value becomes eid:RequiredAttribute; age is rendered with String.valueOf, so
		// setAgeVerification(true, 18) yields RequiredAttribute "true" and Age text "18".
		this.ageVerification = value;
		this.age = age;
		return this;
	}

	/**
	 * PlaceVerification with communityId as parameter for community verification
	 *
	 * */
	public AttributeRequestBuilder setPlaceVerification(boolean value, String communityId) {
		// value becomes eid:RequiredAttribute, and communityId becomes the text of the
		// eid:CommunityID element inside the request value.
		this.placeVerification = value;
		this.placeVerificationCommunityId = communityId;
		return this;
	}

	/**
	 * Set information about transaction. It will be assigned in "TransactionInfo" attribute.
	 *
	 * */
	public AttributeRequestBuilder setTransactionInfo(String info) {
		// Unlike the flag attributes, TransactionInfo carries no eid:RequiredAttribute and its
		// value is typed xs:string.
		this.transactionInfo = info;
		return this;
	}

	/**
	 * Set level of assurance
	 *
	 * */
	public AttributeRequestBuilder setLevelOfAssurance(EidLevelOfAssurance loa) {
		// Passing null drops LevelOfAssurance from the output, since build only checks for null.
		this.levelOfAssurance = loa;
		return this;
	}

	/**
	 * Allow or deny the CardCertified eID type
	 *
	 * */
	public AttributeRequestBuilder setCardCertified(boolean value) {
		// true is written as ALLOWED and false as DENIED in the EIDType attribute.
		this.cardCertified = value;
		return this;
	}

	public AttributeRequestBuilder setSeCertified(boolean value) {
		this.seCertified = value;
		return this;
	}

	public AttributeRequestBuilder setSeEndorsed(boolean value) {
		this.seEndorsed = value;
		return this;
	}

	public AttributeRequestBuilder setHwKeyStore(boolean value) {
		this.hwKeyStore = value;
		return this;
	}

	/**
	 * Set TransactionAttestation with format and context
	 *
	 * */
	public AttributeRequestBuilder setTransactionAttestation(String format, String context) {
		// Only the format decides whether TransactionAttestation is emitted: a context with a null
		// format is dropped, while a format with a null context emits the format alone.
		this.transactionAttestationFormat = format;
		this.transactionContext = context;
		return this;
	}

	public ParsedSignature build() {
		// A new tree is made on each call, so build can be called again after further setter calls
		// and reflects the current state each time.
		ParsedSignature root = new ParsedSignature("eid", "RequestedAttributes");
		if (documentValidity != null) {
			root.addChild(booleanAttribute(documentValidity, "DocumentValidity"));
		}
		if (documentType != null) {
			root.addChild(booleanAttribute(documentType, "DocumentType"));
		}
		if (issuingState != null) {
			root.addChild(booleanAttribute(issuingState, "IssuingState"));
		}
		if (dateOfExpiry != null) {
			root.addChild(booleanAttribute(dateOfExpiry, "DateOfExpiry"));
		}
		if (givenNames != null) {
			root.addChild(booleanAttribute(givenNames, "GivenNames"));
		}
		if (familyNames != null) {
			root.addChild(booleanAttribute(familyNames, "FamilyNames"));
		}
		if (artisticName != null) {
			root.addChild(booleanAttribute(artisticName, "ArtisticName"));
		}
		if (academicTitle != null) {
			root.addChild(booleanAttribute(academicTitle, "AcademicTitle"));
		}
		if (dateOfBirth != null) {
			root.addChild(booleanAttribute(dateOfBirth, "DateOfBirth"));
		}
		if (placeOfBirth != null) {
			root.addChild(booleanAttribute(placeOfBirth, "PlaceOfBirth"));
		}
		if (nationality != null) {
			root.addChild(booleanAttribute(nationality, "Nationality"));
		}
		if (birthName != null) {
			root.addChild(booleanAttribute(birthName, "BirthName"));
		}
		if (placeOfResidence != null) {
			root.addChild(booleanAttribute(placeOfResidence, "PlaceOfResidence"));
		}
		if (communityId != null) {
			root.addChild(booleanAttribute(communityId, "CommunityID"));
		}
		if (residencePermitI != null) {
			root.addChild(booleanAttribute(residencePermitI, "ResidencePermitI"));
		}
		if (restrictedId != null) {
			root.addChild(booleanAttribute(restrictedId, "RestrictedID"));
		}
		if (ageVerification != null) {
			root.addChild(ageVerificationAttribute());
		}
		if (placeVerification != null) {
			root.addChild(placeVerificationAttribute());
		}
		if (transactionAttestationFormat != null) {
			root.addChild(transactionAttestationAttribute());
		}
		if (levelOfAssurance != null) {
			root.addChild(levelOfAssuranceAttribute());
		}
		// One non-null choice is enough to emit EIDType; the helper then adds only the choices
		// that were set.
		if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
			root.addChild(eidTypeAttribute());
		}
		if (transactionInfo != null) {
			root.addChild(transactionInfoAttribute());
		}
		return root;
	}

	private static ParsedSignature booleanAttribute(Boolean requireAttribute, String name) {
		ParsedSignature attribute = new ParsedSignature("saml2", "Attribute");
		attribute.setAttribute("Name", name);
		// Boolean.toString gives "true" or "false", which becomes the eid:RequiredAttribute value.
		attribute.setAttribute("eid:RequiredAttribute", requireAttribute.toString());
		return attribute;
	}

	/**
	 * Produces Attribute(Name=AgeVerification) > AttributeValue(xsi:type
	 * AgeVerificationRequestType) > eid:Age > text; build calls it only when ageVerification is
	 * non-null, so the toString below cannot hit null.
	 */
	private final ParsedSignature ageVerificationAttribute() {
		ParsedSignature root = new ParsedSignature("saml2", "Attribute");
		root.setAttribute("Name", "AgeVerification");
		root.setAttribute("eid:RequiredAttribute", ageVerification.toString());
		ParsedSignature value = new ParsedSignature("saml2", "AttributeValue");
		value.setAttribute("xsi:type", "eid:AgeVerificationRequestType");
		root.addChild(value);
		ParsedSignature age = new ParsedSignature("eid", "Age");
		age.addChild(new XmlText(String.valueOf(this.age)));
		value.addChild(age);
		return root;
	}

	/**
	 * Same shape as the age request, with eid:CommunityID holding placeVerificationCommunityId as
	 * its text.
	 */
	private final ParsedSignature placeVerificationAttribute() {
		ParsedSignature root = new ParsedSignature("saml2", "Attribute");
		root.setAttribute("Name", "PlaceVerification");
		root.setAttribute("eid:RequiredAttribute", placeVerification.toString());
		ParsedSignature value = new ParsedSignature("saml2", "AttributeValue");
		value.setAttribute("xsi:type", "eid:PlaceVerificationRequestType");
		root.addChild(value);
		ParsedSignature communityId = new ParsedSignature("eid", "CommunityID");
		communityId.addChild(new XmlText(placeVerificationCommunityId));
		value.addChild(communityId);
		return root;
	}

	private final ParsedSignature transactionAttestationAttribute() {
		ParsedSignature root = new ParsedSignature("saml2", "Attribute");
		// No eid:RequiredAttribute is set here, nor in the level-of-assurance, EIDType and
		// TransactionInfo helpers.
		root.setAttribute("Name", "TransactionAttestation");
		ParsedSignature value = new ParsedSignature("saml2", "AttributeValue");
		value.setAttribute("xsi:type", "eid:TransactionAttestationRequestType");
		root.addChild(value);
		ParsedSignature format = new ParsedSignature("eid", "TransactionAttestationFormat");
		format.addChild(new XmlText(transactionAttestationFormat));
		value.addChild(format);
		// The context element follows the format element and is added only when a context was
		// supplied.
		if (transactionContext != null) {
			ParsedSignature context = new ParsedSignature("eid", "TransactionContext");
			context.addChild(new XmlText(transactionContext));
			value.addChild(context);
		}
		return root;
	}

	private final ParsedSignature levelOfAssuranceAttribute() {
		ParsedSignature root = new ParsedSignature("saml2", "Attribute");
		root.setAttribute("Name", "LevelOfAssurance");
		ParsedSignature value = new ParsedSignature("saml2", "AttributeValue");
		value.setAttribute("xsi:type", "eid:LevelOfAssuranceType");
		root.addChild(value);
		// The value's text is the URL that EidLevelOfAssurance.getUrl returns for the chosen
		// level.
		value.addChild(new XmlText(levelOfAssurance.getUrl()));
		return root;
	}

	private final ParsedSignature eidTypeAttribute() {
		ParsedSignature root = new ParsedSignature("saml2", "Attribute");
		root.setAttribute("Name", "EIDType");
		ParsedSignature value = new ParsedSignature("saml2", "AttributeValue");
		value.setAttribute("xsi:type", "eid:EIDTypeRequestType");
		root.addChild(value);
		// Children appear in a fixed order; for example setHwKeyStore(false) then
		// setCardCertified(true) yields CardCertified ALLOWED followed by HWKeyStore DENIED, with
		// no SECertified or SEEndorsed.
		if (cardCertified != null) {
			ParsedSignature s = new ParsedSignature("eid", "CardCertified");
			s.addChild(new XmlText(cardCertified ? "ALLOWED" : "DENIED"));
			value.addChild(s);
		}
		if (seCertified != null) {
			ParsedSignature s = new ParsedSignature("eid", "SECertified");
			s.addChild(new XmlText(seCertified ? "ALLOWED" : "DENIED"));
			value.addChild(s);
		}
		if (seEndorsed != null) {
			ParsedSignature s = new ParsedSignature("eid", "SEEndorsed");
			s.addChild(new XmlText(seEndorsed ? "ALLOWED" : "DENIED"));
			value.addChild(s);
		}
		if (hwKeyStore != null) {
			ParsedSignature s = new ParsedSignature("eid", "HWKeyStore");
			s.addChild(new XmlText(hwKeyStore ? "ALLOWED" : "DENIED"));
			value.addChild(s);
		}
		return root;
	}

	private final ParsedSignature transactionInfoAttribute() {
		ParsedSignature root = new ParsedSignature("saml2", "Attribute");
		root.setAttribute("Name", "TransactionInfo");
		ParsedSignature value = new ParsedSignature("saml2", "AttributeValue");
		value.setAttribute("xsi:type", "xs:string");
		root.addChild(value);
		// The raw info string is the element text with no change.
		value.addChild(new XmlText(transactionInfo));
		return root;
	}

	/**
	 * Creates a human-readable representation of the AttributeRequestBuilder. This lists all requested attributes.
	 */
	@Override
	public String toString() {
		// Each requested name is followed by one space, so the result has a trailing space, or is
		// empty when nothing was set; the order matches build.
		StringBuilder sb = new StringBuilder();
		if (documentValidity != null) {
			sb.append("DocumentValidity ");
		}
		if (documentType != null) {
			sb.append("DocumentType ");
		}
		if (issuingState != null) {
			sb.append("IssuingState ");
		}
		if (dateOfExpiry != null) {
			sb.append("DateOfExpiry ");
		}
		if (givenNames != null) {
			sb.append("GivenNames ");
		}
		if (familyNames != null) {
			sb.append("FamilyNames ");
		}
		if (artisticName != null) {
			sb.append("ArtisticName ");
		}
		if (academicTitle != null) {
			sb.append("AcademicTitle ");
		}
		if (dateOfBirth != null) {
			sb.append("DateOfBirth ");
		}
		if (placeOfBirth != null) {
			sb.append("PlaceOfBirth ");
		}
		if (nationality != null) {
			sb.append("Nationality ");
		}
		if (birthName != null) {
			sb.append("BirthName ");
		}
		if (placeOfResidence != null) {
			sb.append("PlaceOfResidence ");
		}
		if (communityId != null) {
			sb.append("CommunityID ");
		}
		if (residencePermitI != null) {
			sb.append("ResidencePermitI ");
		}
		if (restrictedId != null) {
			sb.append("RestrictedID ");
		}
		if (ageVerification != null) {
			sb.append("AgeVerification ");
		}
		if (placeVerification != null) {
			sb.append("PlaceVerification ");
		}
		if (transactionAttestationFormat != null) {
			sb.append("TransactionAttestation ");
		}
		if (levelOfAssurance != null) {
			sb.append("LevelOfAssurance ");
		}
		if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
			// All four eID type choices share this single label, just as they share one EIDType
			// attribute in build.
			sb.append("eIDTypeAllowed/Denied ");
		}
		if (transactionInfo != null) {
			sb.append("TransactionInfo ");
		}
		return sb.toString();
	}
}
