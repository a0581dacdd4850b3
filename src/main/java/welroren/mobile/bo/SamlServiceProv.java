/*
 * Holds one SAML service provider of an org: its name, issuer, assertion consumer URL, relay state
 * for IdP-initiated login, how the name id is formed and from which directory attribute, audience
 * and context restrictions, signing settings and a logo. defAttributes returns attributeNames as
 * is, and validate checks the string fields one after another, throwing on the first failure.
 * isUserGroupOptional turns the nullable allUsersAllowed flag into a plain boolean.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SamlServiceProv extends Entity {

	private static final long serialVersionUID = 20210503001L;
	private Long orgId;
	private String issuer;
	private String assertConsumerUrl;
	private String relayStateIdpInit;
	private Long nameIdFormatId;
	private Long nameIdExtLdapDirId;
	private String nameIdSrcAttrName;
	private String audienceRestrict;
	private String authnContextClsRef;
	/**
	 * hashAlg is a free string of up to 255 characters and rsaPss a nullable flag; neither is
	 * checked against a list of algorithms here.
	 */
	private String hashAlg;
	private Boolean rsaPss;
	private Long signUnitId;
	/**
	 * allUsersAllowed is stored as given; read it through isUserGroupOptional when null should
	 * count as false.
	 */
	private Boolean allUsersAllowed;
	private Long logoId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws FieldValidationException {
		// Four strings are required and capped at 255: Name, Issuer, AssertConsumerUrl and
		// NameIdSrcAttrName. Null is tested before length for each, so a missing value gives
		// REQUIRED rather than an exception from length().
		String name = getName();
		if (name == null) {
			throw new FieldValidationException(this, "Name", BoErrorType.REQUIRED);
		}
		if (name.length() > 255) {
			throw new FieldValidationException(this, "Name", BoErrorType.TOO_LONG);
		}
		String issuer = getIssuer();
		if (issuer == null) {
			throw new FieldValidationException(this, "Issuer", BoErrorType.REQUIRED);
		}
		if (issuer.length() > 255) {
			throw new FieldValidationException(this, "Issuer", BoErrorType.TOO_LONG);
		}
		String assertConsumerUrl = getAssertConsumerUrl();
		if (assertConsumerUrl == null) {
			throw new FieldValidationException(this, "AssertConsumerUrl", BoErrorType.REQUIRED);
		}
		if (assertConsumerUrl.length() > 255) {
			throw new FieldValidationException(this, "AssertConsumerUrl", BoErrorType.TOO_LONG);
		}
		// RelayStateIdpInit is optional; null passes and it fails only when longer than 255. It is
		// checked before NameIdSrcAttrName, so an overlong relay state reports before a missing
		// source attribute name.
		String relayStateIdpInit = getRelayStateIdpInit();
		if (relayStateIdpInit != null && relayStateIdpInit.length() > 255) {
			throw new FieldValidationException(this, "RelayStateIdpInit", BoErrorType.TOO_LONG);
		}
		String nameIdSrcAttrName = getNameIdSrcAttrName();
		if (nameIdSrcAttrName == null) {
			throw new FieldValidationException(this, "NameIdSrcAttrName", BoErrorType.REQUIRED);
		}
		if (nameIdSrcAttrName.length() > 255) {
			throw new FieldValidationException(this, "NameIdSrcAttrName", BoErrorType.TOO_LONG);
		}
		// The last three strings are optional and capped at 255 like the relay state. The id
		// fields, rsaPss and allUsersAllowed are never checked, so they may still be null after
		// validation.
		String audienceRestrict = getAudienceRestrict();
		if (audienceRestrict != null && audienceRestrict.length() > 255) {
			throw new FieldValidationException(this, "AudienceRestrict", BoErrorType.TOO_LONG);
		}
		String authnContextClsRef = getAuthnContextClsRef();
		if (authnContextClsRef != null && authnContextClsRef.length() > 255) {
			throw new FieldValidationException(this, "AuthnContextClsRef", BoErrorType.TOO_LONG);
		}
		String hashAlg = getHashAlg();
		if (hashAlg != null && hashAlg.length() > 255) {
			throw new FieldValidationException(this, "HashAlg", BoErrorType.TOO_LONG);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getAssertConsumerUrl() {
		return assertConsumerUrl;
	}

	public void setAssertConsumerUrl(String assertConsumerUrl) {
		this.assertConsumerUrl = assertConsumerUrl;
	}

	public String getRelayStateIdpInit() {
		return relayStateIdpInit;
	}

	public void setRelayStateIdpInit(String relayStateIdpInit) {
		this.relayStateIdpInit = relayStateIdpInit;
	}

	public Long getNameIdFormatId() {
		return nameIdFormatId;
	}

	public void setNameIdFormatId(Long nameIdFormatId) {
		this.nameIdFormatId = nameIdFormatId;
	}

	public Long getNameIdExtLdapDirId() {
		return nameIdExtLdapDirId;
	}

	public void setNameIdExtLdapDirId(Long nameIdExtLdapDirId) {
		this.nameIdExtLdapDirId = nameIdExtLdapDirId;
	}

	public String getNameIdSrcAttrName() {
		return nameIdSrcAttrName;
	}

	public void setNameIdSrcAttrName(String nameIdSrcAttrName) {
		this.nameIdSrcAttrName = nameIdSrcAttrName;
	}

	public String getAudienceRestrict() {
		return audienceRestrict;
	}

	public void setAudienceRestrict(String audienceRestrict) {
		this.audienceRestrict = audienceRestrict;
	}

	public String getAuthnContextClsRef() {
		return authnContextClsRef;
	}

	public void setAuthnContextClsRef(String authnContextClsRef) {
		this.authnContextClsRef = authnContextClsRef;
	}

	public String getHashAlg() {
		return hashAlg;
	}

	public void setHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	public Boolean getRsaPss() {
		return rsaPss;
	}

	public void setRsaPss(Boolean rsaPss) {
		this.rsaPss = rsaPss;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public Boolean getAllUsersAllowed() {
		return allUsersAllowed;
	}

	public void setAllUsersAllowed(Boolean allUsersAllowed) {
		this.allUsersAllowed = allUsersAllowed;
	}

	/** Whether its users need no user group: all users of the org are allowed. */
	public boolean isUserGroupOptional() {
		// Boolean.TRUE.equals yields false for null as well as for FALSE, so only an explicitly
		// set true makes this return true.
		return Boolean.TRUE.equals(allUsersAllowed);
	}

	/** The signature image shown as the provider's logo. */
	public Long getLogoId() {
		return logoId;
	}

	public void setLogoId(Long logoId) {
		this.logoId = logoId;
	}

	/**
	 * OrgID comes first and allUsersAllowed keeps its lowercase spelling; defAttributes returns
	 * this order unchanged.
	 */
	private static final String[] attributeNames = {
		"OrgID",
		"Name",
		"Issuer",
		"AssertConsumerUrl",
		"RelayStateIdpInit",
		"NameIdFormatId",
		"NameIdExtLdapDirId",
		"NameIdSrcAttrName",
		"AudienceRestrict",
		"AuthnContextClsRef",
		"HashAlg",
		"RsaPss",
		"SignUnitId",
		"allUsersAllowed",
		"LogoId"
	};
}
