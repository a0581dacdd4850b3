/*
 * Holds a certificate profile as an entity. It covers the issuer, key, hash and validity settings
 * and, for each subject or extension attribute, a *Sel rule paired with a *Val value, plus a set
 * of Boolean and Long options. attributeNames lists every field in declaration order. Getters
 * exist for the subject name parts and their rules, the issuer type, the PIN letter, the name and
 * the default flag; most other fields have only a setter here. The rule getters narrow the stored
 * Long to Integer.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class CertProfile extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean active;
	private Integer issuerType;
	private Long pinLetterId;
	private String profileName;
	private Integer rsaKeyLength;
	private Boolean defaultProfile;
	private String allowedDnsDomain;
	/**
	 * A rule and its value are written by separate setters, so a profile can hold a *Sel without
	 * its *Val or the other way round.
	 */
	private Long commonNameSel;
	private String commonNameVal;
	private Long countryNameSel;
	private String countryNameVal;
	private Long crlDistPointSel;
	private String crlDistPointVal;
	private String customer;
	private String eccCurveOid;
	private Long givenNameSel;
	private String givenNameVal;
	/**
	 * hashAlgId and keyUsageBits are stored as given; this class does no masking or range check on
	 * them.
	 */
	private Long hashAlgId;
	private Long keyUsageBits;
	private Long localityNameSel;
	private String localityNameVal;
	private Long ocspUrlSel;
	private String ocspUrlVal;
	private Long orgId;
	private Long orgNameSel;
	private String orgNameVal;
	private Long orgUnitNameSel;
	private String orgUnitNameVal;
	private Long postalCodeSel;
	private String postalCodeVal;
	private Boolean readOnly;
	private Long regAuthPinLetterId;
	private Long restrictionSel;
	private String restrictionVal;
	/**
	 * rsaKeyBits is the field behind getRsaKeyLength; rsaKeyBitsA is a separate field with its own
	 * setter and attribute name.
	 */
	private Long rsaKeyBits;
	private Long rsaKeyBitsA;
	private Long sanDnsNamesMax;
	private Long sanRfc822NameSel;
	private String sanRfc822NameVal;
	private Long stateOrProvinceSel;
	private String stateOrProvinceVal;
	private Long streetAddressSel;
	private String streetAddressVal;
	/**
	 * surNameVal has a capital N and surnameSel does not; attributeNames repeats each spelling
	 * exactly, and both setSurNameVal and setSurnameVal write this field.
	 */
	private String surNameVal;
	private Long surnameSel;
	private Long titleSel;
	private String titleVal;
	private Long usrPrinciplNameSel;
	private String usrPrinciplNameVal;
	private Long validDays;
	private String winCaCertTemplate;
	private String winCaConfigName;

	/**
	 * From here on the fields are options rather than subject attributes; the Long ones among them
	 * are csrUploadSel, passwordSendModeId and signModeId.
	 */
	private Boolean allowForSmartcards;
	private Boolean allowForSoftkeys;
	private Boolean allowPrivKeyDownld;
	private Boolean autoRenew;
	private Boolean basicConstraintsCa;
	private Long csrUploadSel;
	private Boolean delPrivKeyOnDownld;
	private Boolean genRandomPwd;
	private Boolean ipAddrOk;
	private Boolean ipAddrOka;
	private Boolean lockUserIfCrtInval;
	private Boolean ocspNoCheck;
	private Long passwordSendModeId;
	private Boolean procedureNameMand;
	private Boolean revokeAtRenewal;
	private Boolean sendPrKeyDwnldLink;
	private Long signModeId;
	private Boolean subjCnMustBeSanToo;
	private Boolean subjFromUsername;
	private Boolean submitterEmailMand;
	private Boolean validNotBeforeEdit;
	private Boolean wildcardDnsDomOk;
	private Boolean wildcardDnsDomOka;

	/**
	 * One name per field, spelled and ordered exactly as declared above, including the different
	 * casing of surNameVal and surnameSel; defAttributes returns this same array every time.
	 */
	private static final String[] attributeNames = { "active", "issuerType", "pinLetterId", "profileName", "rsaKeyLength", "defaultProfile", "allowedDnsDomain", "commonNameSel", "commonNameVal", "countryNameSel", "countryNameVal", "crlDistPointSel", "crlDistPointVal", "customer", "eccCurveOid", "givenNameSel", "givenNameVal", "hashAlgId", "keyUsageBits", "localityNameSel", "localityNameVal", "ocspUrlSel", "ocspUrlVal", "orgId", "orgNameSel", "orgNameVal", "orgUnitNameSel", "orgUnitNameVal", "postalCodeSel", "postalCodeVal", "readOnly", "regAuthPinLetterId", "restrictionSel", "restrictionVal", "rsaKeyBits", "rsaKeyBitsA", "sanDnsNamesMax", "sanRfc822NameSel", "sanRfc822NameVal", "stateOrProvinceSel", "stateOrProvinceVal", "streetAddressSel", "streetAddressVal", "surNameVal", "surnameSel", "titleSel", "titleVal", "usrPrinciplNameSel", "usrPrinciplNameVal", "validDays", "winCaCertTemplate", "winCaConfigName", "allowForSmartcards", "allowForSoftkeys", "allowPrivKeyDownld", "autoRenew", "basicConstraintsCa", "csrUploadSel", "delPrivKeyOnDownld", "genRandomPwd", "ipAddrOk", "ipAddrOka", "lockUserIfCrtInval", "ocspNoCheck", "passwordSendModeId", "procedureNameMand", "revokeAtRenewal", "sendPrKeyDwnldLink", "signModeId", "subjCnMustBeSanToo", "subjFromUsername", "submitterEmailMand", "validNotBeforeEdit", "wildcardDnsDomOk", "wildcardDnsDomOka" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	/** The subject's attributes: their rules and values are the *Sel and *Val fields that the profile's form and the SecPKI client set. */
	public String getCountry()
	{
		return countryNameVal;
	}

	/**
	 * Narrows the Long rule to Integer: a countryNameSel of 2L gives 2, and null gives null; a
	 * value beyond the int range keeps only its low 32 bits, so 4294967298L gives 2.
	 */
	public Integer getCountryRule()
	{
		return countryNameSel == null ? null : countryNameSel.intValue();
	}

	public String getGivenName()
	{
		return givenNameVal;
	}

	/**
	 * Like every *Rule getter in this class, it checks for null before calling intValue, so an
	 * unset rule returns null instead of throwing.
	 */
	public Integer getGivenNameRule()
	{
		return givenNameSel == null ? null : givenNameSel.intValue();
	}

	public Integer getIssuerType()
	{
		return issuerType;
	}

	public String getLocality()
	{
		return localityNameVal;
	}

	public Integer getLocalityRule()
	{
		return localityNameSel == null ? null : localityNameSel.intValue();
	}

	public String getOrganization()
	{
		return orgNameVal;
	}

	public Integer getOrganizationRule()
	{
		return orgNameSel == null ? null : orgNameSel.intValue();
	}

	public String getOrganizationalUnit()
	{
		return orgUnitNameVal;
	}

	public Integer getOrganizationalUnitRule()
	{
		return orgUnitNameSel == null ? null : orgUnitNameSel.intValue();
	}

	public Long getPinLetterId()
	{
		return pinLetterId;
	}

	public String getPostalCode()
	{
		return postalCodeVal;
	}

	public Integer getPostalCodeRule()
	{
		return postalCodeSel == null ? null : postalCodeSel.intValue();
	}

	public String getProfileName()
	{
		return profileName;
	}

	public void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}

	/** The profile's name is its profileName. */
	@Override
	public String getName()
	{
		// Overrides the base class's name, so code that asks this entity for its name gets
		// profileName; setProfileName therefore changes both getName and getProfileName.
		return profileName;
	}

	/** The RSA key length is the one that the profile's form and the SecPKI client set (rsaKeyBits). */
	public Integer getRsaKeyLength()
	{
		// Uses the same null check and narrowing as the rule getters; for example, 2048L gives
		// 2048.
		return rsaKeyBits == null ? null : rsaKeyBits.intValue();
	}

	public String getState()
	{
		return stateOrProvinceVal;
	}

	public Integer getStateRule()
	{
		return stateOrProvinceSel == null ? null : stateOrProvinceSel.intValue();
	}

	public String getStreetAddress()
	{
		return streetAddressVal;
	}

	public Integer getStreetAddressRule()
	{
		return streetAddressSel == null ? null : streetAddressSel.intValue();
	}

	public String getSurname()
	{
		// Reads surNameVal, which both setSurNameVal and setSurnameVal write.
		return surNameVal;
	}

	public Integer getSurnameRule()
	{
		return surnameSel == null ? null : surnameSel.intValue();
	}

	public String getTitle()
	{
		return titleVal;
	}

	public Integer getTitleRule()
	{
		return titleSel == null ? null : titleSel.intValue();
	}

	public boolean isDefaultProfile()
	{
		// Treats a null defaultProfile as false, so a profile that was never set either way is not
		// the default.
		return Boolean.TRUE.equals(defaultProfile);
	}

	/**
	 * The setters from here on assign each field as given, with no validation, trimming or
	 * copying; passing null clears the value held in memory.
	 */
	public void setAllowedDnsDomain(String allowedDnsDomain)
	{
		this.allowedDnsDomain = allowedDnsDomain;
	}

	public void setCommonNameSel(Long commonNameSel)
	{
		this.commonNameSel = commonNameSel;
	}

	public void setCommonNameVal(String commonNameVal)
	{
		this.commonNameVal = commonNameVal;
	}

	/**
	 * For example, setCountryNameSel(2L) followed by setCountryNameVal("DE") makes
	 * getCountryRule() return 2 and getCountry() return "DE".
	 */
	public void setCountryNameSel(Long countryNameSel)
	{
		this.countryNameSel = countryNameSel;
	}

	public void setCountryNameVal(String countryNameVal)
	{
		this.countryNameVal = countryNameVal;
	}

	public void setCrlDistPointSel(Long crlDistPointSel)
	{
		this.crlDistPointSel = crlDistPointSel;
	}

	public void setCrlDistPointVal(String crlDistPointVal)
	{
		this.crlDistPointVal = crlDistPointVal;
	}

	public void setCustomer(String customer)
	{
		this.customer = customer;
	}

	public void setEccCurveOid(String eccCurveOid)
	{
		this.eccCurveOid = eccCurveOid;
	}

	public void setGivenNameSel(Long givenNameSel)
	{
		this.givenNameSel = givenNameSel;
	}

	public void setGivenNameVal(String givenNameVal)
	{
		this.givenNameVal = givenNameVal;
	}

	public void setHashAlgId(Long hashAlgId)
	{
		this.hashAlgId = hashAlgId;
	}

	/**
	 * keyUsageBits is stored as one whole Long; no single bit of it is set or tested here.
	 */
	public void setKeyUsageBits(Long keyUsageBits)
	{
		this.keyUsageBits = keyUsageBits;
	}

	public void setLocalityNameSel(Long localityNameSel)
	{
		this.localityNameSel = localityNameSel;
	}

	public void setLocalityNameVal(String localityNameVal)
	{
		this.localityNameVal = localityNameVal;
	}

	public void setOcspUrlSel(Long ocspUrlSel)
	{
		this.ocspUrlSel = ocspUrlSel;
	}

	public void setOcspUrlVal(String ocspUrlVal)
	{
		this.ocspUrlVal = ocspUrlVal;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setOrgNameSel(Long orgNameSel)
	{
		this.orgNameSel = orgNameSel;
	}

	public void setOrgNameVal(String orgNameVal)
	{
		this.orgNameVal = orgNameVal;
	}

	public void setOrgUnitNameSel(Long orgUnitNameSel)
	{
		this.orgUnitNameSel = orgUnitNameSel;
	}

	public void setOrgUnitNameVal(String orgUnitNameVal)
	{
		this.orgUnitNameVal = orgUnitNameVal;
	}

	public void setPostalCodeSel(Long postalCodeSel)
	{
		this.postalCodeSel = postalCodeSel;
	}

	public void setPostalCodeVal(String postalCodeVal)
	{
		this.postalCodeVal = postalCodeVal;
	}

	/**
	 * readOnly has only a setter here; nothing in this class checks it before the other setters
	 * run, so it does not block changes to this object.
	 */
	public void setReadOnly(Boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public void setRegAuthPinLetterId(Long regAuthPinLetterId)
	{
		this.regAuthPinLetterId = regAuthPinLetterId;
	}

	public void setRestrictionSel(Long restrictionSel)
	{
		this.restrictionSel = restrictionSel;
	}

	public void setRestrictionVal(String restrictionVal)
	{
		this.restrictionVal = restrictionVal;
	}

	/**
	 * Sets the value that getRsaKeyLength returns; for example, setRsaKeyBits(4096L) makes
	 * getRsaKeyLength() return 4096.
	 */
	public void setRsaKeyBits(Long rsaKeyBits)
	{
		this.rsaKeyBits = rsaKeyBits;
	}

	/**
	 * Writes rsaKeyBitsA only; it does not change what getRsaKeyLength returns.
	 */
	public void setRsaKeyBitsA(Long rsaKeyBitsA)
	{
		this.rsaKeyBitsA = rsaKeyBitsA;
	}

	/**
	 * sanDnsNamesMax is stored as given; this class applies no limit to any list.
	 */
	public void setSanDnsNamesMax(Long sanDnsNamesMax)
	{
		this.sanDnsNamesMax = sanDnsNamesMax;
	}

	public void setSanRfc822NameSel(Long sanRfc822NameSel)
	{
		this.sanRfc822NameSel = sanRfc822NameSel;
	}

	public void setSanRfc822NameVal(String sanRfc822NameVal)
	{
		this.sanRfc822NameVal = sanRfc822NameVal;
	}

	public void setStateOrProvinceSel(Long stateOrProvinceSel)
	{
		this.stateOrProvinceSel = stateOrProvinceSel;
	}

	public void setStateOrProvinceVal(String stateOrProvinceVal)
	{
		this.stateOrProvinceVal = stateOrProvinceVal;
	}

	public void setStreetAddressSel(Long streetAddressSel)
	{
		this.streetAddressSel = streetAddressSel;
	}

	public void setStreetAddressVal(String streetAddressVal)
	{
		this.streetAddressVal = streetAddressVal;
	}

	/**
	 * Sets surNameVal; setSurnameVal below writes the same field, so either spelling works and the
	 * later call wins.
	 */
	public void setSurNameVal(String surNameVal)
	{
		this.surNameVal = surNameVal;
	}

	public void setSurnameSel(Long surnameSel)
	{
		this.surnameSel = surnameSel;
	}

	/**
	 * Second spelling of setSurNameVal that also writes surNameVal; there is no field named
	 * surnameVal.
	 */
	public void setSurnameVal(String surnameVal)
	{
		this.surNameVal = surnameVal;
	}

	public void setTitleSel(Long titleSel)
	{
		this.titleSel = titleSel;
	}

	public void setTitleVal(String titleVal)
	{
		this.titleVal = titleVal;
	}

	public void setUsrPrinciplNameSel(Long usrPrinciplNameSel)
	{
		this.usrPrinciplNameSel = usrPrinciplNameSel;
	}

	public void setUsrPrinciplNameVal(String usrPrinciplNameVal)
	{
		this.usrPrinciplNameVal = usrPrinciplNameVal;
	}

	/**
	 * validDays is kept as given; this class computes no date from it.
	 */
	public void setValidDays(Long validDays)
	{
		this.validDays = validDays;
	}

	public void setWinCaCertTemplate(String winCaCertTemplate)
	{
		this.winCaCertTemplate = winCaCertTemplate;
	}

	public void setWinCaConfigName(String winCaConfigName)
	{
		this.winCaConfigName = winCaConfigName;
	}

	/**
	 * Each Boolean option keeps null, true or false exactly as passed, so null stays distinct from
	 * false.
	 */
	public void setAllowForSmartcards(Boolean allowForSmartcards)
	{
		this.allowForSmartcards = allowForSmartcards;
	}

	public void setAllowForSoftkeys(Boolean allowForSoftkeys)
	{
		this.allowForSoftkeys = allowForSoftkeys;
	}

	public void setAllowPrivKeyDownld(Boolean allowPrivKeyDownld)
	{
		this.allowPrivKeyDownld = allowPrivKeyDownld;
	}

	public void setAutoRenew(Boolean autoRenew)
	{
		this.autoRenew = autoRenew;
	}

	public void setBasicConstraintsCa(Boolean basicConstraintsCa)
	{
		this.basicConstraintsCa = basicConstraintsCa;
	}

	/**
	 * csrUploadSel is a Long like the subject *Sel fields, but it has no *Val partner and no Rule
	 * getter.
	 */
	public void setCsrUploadSel(Long csrUploadSel)
	{
		this.csrUploadSel = csrUploadSel;
	}

	public void setDelPrivKeyOnDownld(Boolean delPrivKeyOnDownld)
	{
		this.delPrivKeyOnDownld = delPrivKeyOnDownld;
	}

	public void setGenRandomPwd(Boolean genRandomPwd)
	{
		this.genRandomPwd = genRandomPwd;
	}

	public void setIpAddrOk(Boolean ipAddrOk)
	{
		this.ipAddrOk = ipAddrOk;
	}

	/**
	 * ipAddrOka is a field of its own next to ipAddrOk; setting one leaves the other unchanged.
	 */
	public void setIpAddrOka(Boolean ipAddrOka)
	{
		this.ipAddrOka = ipAddrOka;
	}

	public void setLockUserIfCrtInval(Boolean lockUserIfCrtInval)
	{
		this.lockUserIfCrtInval = lockUserIfCrtInval;
	}

	public void setOcspNoCheck(Boolean ocspNoCheck)
	{
		this.ocspNoCheck = ocspNoCheck;
	}

	/**
	 * passwordSendModeId and signModeId are Long values kept as given; this class holds no list of
	 * allowed modes.
	 */
	public void setPasswordSendModeId(Long passwordSendModeId)
	{
		this.passwordSendModeId = passwordSendModeId;
	}

	public void setProcedureNameMand(Boolean procedureNameMand)
	{
		this.procedureNameMand = procedureNameMand;
	}

	public void setRevokeAtRenewal(Boolean revokeAtRenewal)
	{
		this.revokeAtRenewal = revokeAtRenewal;
	}

	public void setSendPrKeyDwnldLink(Boolean sendPrKeyDwnldLink)
	{
		this.sendPrKeyDwnldLink = sendPrKeyDwnldLink;
	}

	public void setSignModeId(Long signModeId)
	{
		this.signModeId = signModeId;
	}

	public void setSubjCnMustBeSanToo(Boolean subjCnMustBeSanToo)
	{
		this.subjCnMustBeSanToo = subjCnMustBeSanToo;
	}

	public void setSubjFromUsername(Boolean subjFromUsername)
	{
		this.subjFromUsername = subjFromUsername;
	}

	public void setSubmitterEmailMand(Boolean submitterEmailMand)
	{
		this.submitterEmailMand = submitterEmailMand;
	}

	public void setValidNotBeforeEdit(Boolean validNotBeforeEdit)
	{
		this.validNotBeforeEdit = validNotBeforeEdit;
	}

	public void setWildcardDnsDomOk(Boolean wildcardDnsDomOk)
	{
		this.wildcardDnsDomOk = wildcardDnsDomOk;
	}

	/**
	 * wildcardDnsDomOka is a field of its own next to wildcardDnsDomOk; setting one leaves the
	 * other unchanged.
	 */
	public void setWildcardDnsDomOka(Boolean wildcardDnsDomOka)
	{
		this.wildcardDnsDomOka = wildcardDnsDomOka;
	}
}
