/*
 * Holds the settings of one SAML identity provider in an org: its name, its service, logout,
 * post-login and metadata addresses, its name-id policy, its request flags, and the names of the
 * attributes that supply a user's username, names, email, location, company, position and
 * directory ids. defAttributes hands out attributeNames unchanged as the ordered list of
 * attributes. validate checks a few of the fields in turn and throws on the first one that fails.
 * The class keeps its own name field by overriding getName and setName.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SamlIdentityProv extends Entity {
	
	/**
	 * defAttributes returns names in exactly this order; metaDataUrl and orgId sit at the end, not
	 * beside their fields, and attrForDepartmnt keeps the field's spelling rather than the
	 * accessor's.
	 */
	private static final String[] attributeNames = {
		"Name",
		"LogoutUri",
		"PostLoginUri",
		"SsoServiceUrl",
		"NameIdPolicy",
		"AttrForUsername",
		"AssertConsAttr",
		"ForceAuthn",
		"Active",
		"IsPassive",
		"attrForLastName",
		"attrForFirstName",
		"attrForEmail",
		"attrForCountry",
		"attrForState",
		"attrForLocation",
		"attrForDepartmnt",
		"attrForCompany",
		"attrForUpn", 
		"attrForAdGuid", 
		"attrForAdSid", 
		"attrForPosition",
		"orgId",
		"metaDataUrl"
	};
	
	private static final long	serialVersionUID = 20230918001L;
	private String name;
	private String metaDataUrl;
	private String logoutUri;
	private String postLoginUri;
	private String ssoServiceUrl;
	private String nameIdPolicy;
	private String attrForUsername;
	/**
	 * assertConsAttr, isPassive and forceAuthn are nullable Booleans; only assertConsAttr has an
	 * accessor that maps null to false, while getIsPassive and getForceAuthn return null as is.
	 */
	private Boolean assertConsAttr;
	private Boolean isPassive;
	private Boolean forceAuthn;
	private Boolean active;
	
	private String attrForLastName;
	private String attrForFirstName;
	private String attrForEmail;
	private String attrForCountry;
	private String attrForState;
	private String attrForLocation;
	private String attrForDepartmnt;
	private String attrForCompany;
	private String attrForPosition;
	private String attrForUpn;
	private String attrForAdGuid;
	private String attrForAdSid;
	
	private Long orgId;
	
	@Override
	public void validate() throws FieldValidationException {
		// Null is tested before length so a missing name reports REQUIRED instead of failing
		// inside length(); a 255-character name passes and a 256-character one reports TOO_LONG.
		String name = getName();
		if (name == null) {
			throw new FieldValidationException(this, "Name", BoErrorType.REQUIRED);
		}
		if (name.length() > 255) {
			throw new FieldValidationException(this, "Name", BoErrorType.TOO_LONG);
		}
		// Active has no default, so an unset flag fails here even though the other Boolean flags
		// are never checked.
		if (getActive() == null) {
			throw new FieldValidationException(this, "active", BoErrorType.REQUIRED);
		}
		String nameIdPolicy = getNameIdPolicy();
		if (nameIdPolicy == null) {
			throw new FieldValidationException(this, "NameIdPolicy", BoErrorType.REQUIRED);
		}
		if (nameIdPolicy.length() > 255) {
			throw new FieldValidationException(this, "NameIdPolicy", BoErrorType.TOO_LONG);
		}
		// The three directory attributes are optional: null passes and only a value longer than
		// 255 fails. The other attrFor fields, the addresses and orgId are not checked at all.
		String attrForUpn = getAttrForUpn();
		if (attrForUpn != null && attrForUpn.length() > 255) {
			throw new FieldValidationException(this, "attrForUpn", BoErrorType.TOO_LONG);
		}
		String attrForAdGuid = getAttrForAdGuid();
		if (attrForAdGuid != null && attrForAdGuid.length() > 255) {
			throw new FieldValidationException(this, "attrForAdGuid", BoErrorType.TOO_LONG);
		}
		String attrForAdSid = getAttrForAdSid();
		if (attrForAdSid != null && attrForAdSid.length() > 255) {
			throw new FieldValidationException(this, "attrForAdSid", BoErrorType.TOO_LONG);
		}
	}
	
	/**
	 * Overridden so the name lives in this class's own field, which validate reads back through
	 * this getter.
	 */
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}


	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public Boolean getIsPassive() {
		return isPassive;
	}
	
	public void setIsPassive(Boolean isPassive) {
		this.isPassive = isPassive;
	}
	
	public Boolean getForceAuthn() {
		return this.forceAuthn;
	}
	
	public void setForceAuthn(Boolean forceAuthn) {
		this.forceAuthn = forceAuthn;
	}
	
	public void setAssertConsAttr(Boolean assertConsAttr) {
		this.assertConsAttr = assertConsAttr;
	}
	
	/**
	 * Final and primitive: callers get false both for an unset value and for an explicit false, so
	 * the two cannot be told apart here.
	 */
	public final boolean isAssertConsAttr() {
		if (assertConsAttr == null) {
			return false;
		}
		return assertConsAttr.booleanValue();
	}

	public String getNameIdPolicy() {
		return nameIdPolicy;
	}

	public void setNameIdPolicy(String nameIdPolicy) {
		this.nameIdPolicy = nameIdPolicy;
	}

	public String getAttrForUsername() {
		return attrForUsername;
	}

	public void setAttrForUsername(String attrForUsername) {
		this.attrForUsername = attrForUsername;
	}

	public String getSsoServiceUrl() {
		return ssoServiceUrl;
	}

	public void setSsoServiceUrl(String ssoServiceUrl) {
		this.ssoServiceUrl = ssoServiceUrl;
	}

	public String getLogoutUri() {
		return logoutUri;
	}

	public void setLogoutUri(String logoutUri) {
		this.logoutUri = logoutUri;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setPostLoginUri(String postLoginUri) {
		this.postLoginUri = postLoginUri;
	}

	public String getAttrForLastName() {
		return attrForLastName;
	}

	public void setAttrForLastName(String attrForLastName) {
		this.attrForLastName = attrForLastName;
	}

	public String getAttrForFirstName() {
		return attrForFirstName;
	}

	public void setAttrForFirstName(String attrForFirstName) {
		this.attrForFirstName = attrForFirstName;
	}

	public String getAttrForEmail() {
		return attrForEmail;
	}

	public void setAttrForEmail(String attrForEmail) {
		this.attrForEmail = attrForEmail;
	}

	public String getAttrForCountry() {
		return attrForCountry;
	}

	public void setAttrForCountry(String attrForCountry) {
		this.attrForCountry = attrForCountry;
	}

	public String getAttrForState() {
		return attrForState;
	}

	public void setAttrForState(String attrForState) {
		this.attrForState = attrForState;
	}

	public String getAttrForLocation() {
		return attrForLocation;
	}

	public void setAttrForLocation(String attrForLocation) {
		this.attrForLocation = attrForLocation;
	}

	/**
	 * The accessor pair uses the full word Department while the field and its attributeNames entry
	 * are spelled attrForDepartmnt.
	 */
	public String getAttrForDepartment() {
		return attrForDepartmnt;
	}

	public void setAttrForDepartment(String attrForDepartment) {
		this.attrForDepartmnt = attrForDepartment;
	}

	public String getAttrForCompany() {
		return attrForCompany;
	}

	public void setAttrForCompany(String attrForCompany) {
		this.attrForCompany = attrForCompany;
	}

	public String getAttrForPosition() {
		return attrForPosition;
	}

	public void setAttrForPosition(String attrForPosition) {
		this.attrForPosition = attrForPosition;
	}

	public String getAttrForUpn() {
		return attrForUpn;
	}

	public void setAttrForUpn(String attrForUpn) {
		this.attrForUpn = attrForUpn;
	}

	public String getAttrForAdGuid() {
		return attrForAdGuid;
	}

	public void setAttrForAdGuid(String attrForAdGuid) {
		this.attrForAdGuid = attrForAdGuid;
	}

	public String getAttrForAdSid() {
		return attrForAdSid;
	}

	public void setAttrForAdSid(String attrForAdSid) {
		this.attrForAdSid = attrForAdSid;
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * orgId is listed in attributeNames but validate does not require it.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getMetaDataUrl() {
		return metaDataUrl;
	}

	public void setMetaDataUrl(String metaDataUrl) {
		this.metaDataUrl = metaDataUrl;
	}
}
