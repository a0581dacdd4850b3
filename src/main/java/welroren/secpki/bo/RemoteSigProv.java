/*
 * Holds the configuration of one remote signature provider for an org as an Entity: its endpoint
 * URLs, login, client, partner and HTTP basic auth credentials, client and server certificates,
 * type and the flags for which kinds of signature it may create. Most members store and return a
 * single field, but several accessors serve stored values under other names: getName and setName
 * work on displayName, getType and getTypeId prefer remSigProvTypeId, getProviderId returns the
 * row ID, and isEidas, isQes, isRealtime and isWebflow read the four SigAllowed flags. A caller
 * changing a field must check which accessor reads it, not only the one named after it.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class RemoteSigProv extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long orgId;
	private Boolean active;
	private String apiKey;
	private String apiUrl;
	/**
	 * Kept as raw bytes; getClientCertificate and getServerCertificate return the arrays
	 * themselves, so a caller that writes into one changes this object.
	 */
	private byte[] clientCertificate;
	private Long clientId;
	private String clientKey;
	private String clientSecret;
	private String displayName;
	private String dsaSignUrl;
	private String environment;
	/**
	 * Two stored attributes exist for the basic auth password, httpBasicAuthPassword and
	 * httpBasicAuthPwd; each has its own getter and they are never copied into each other here, so
	 * a reader must use the one the stored row fills.
	 */
	private String httpBasicAuthPassword;
	private String httpBasicAuthPwd;
	private String httpBasicAuthUser;
	private String identificationUrl;
	private String identityVerificationType;
	private String identityVerificationTypeOther;
	/**
	 * Unlike every other field it is not in attributeNames; it holds only what
	 * setIgnoredAttributes gave this object.
	 */
	private String[] ignoredAttributes;
	private String loginPassword;
	private String loginUrl;
	private String loginUsername;
	private String partnerAccount;
	/**
	 * As with basic auth, partnerAccountPassword and partnerAccountPwd are separate attributes
	 * with separate getters; only partnerAccountPwd has a setter.
	 */
	private String partnerAccountPassword;
	private String partnerAccountPwd;
	private String partnerRole;
	private String pendingUrl;
	/**
	 * Listed in attributeNames, but getProviderId answers from getId, not from this field.
	 */
	private Long providerId;
	private String providersUrl;
	private Long remSigProvTypeId;
	private byte[] serverCertificate;
	private String serviceUrl;
	private Long signUnitId;
	private String signingKey;
	private String signmeApiUrl;
	private String signmeWebUrl;
	private String softSignUnit;
	/**
	 * type and typeId are only the fallback of getType and getTypeId, used while remSigProvTypeId
	 * is null.
	 */
	private Integer type;
	private Long typeId;
	private String username;
	private String verifyUrl;
	/**
	 * These four stored flags are not what isEidas, isQes, isRealtime and isWebflow return; those
	 * read qualSigAllowed, advancedSigAllowed, digSealSigAllowed and simpleSigAllowed.
	 */
	private Boolean eidas;
	private Boolean qes;
	private Boolean realtime;
	private Boolean webflow;
	private Boolean advancedSigAllowed;
	private String claimedIdentity;
	private Boolean digSealSigAllowed;
	private String getIdentProvidersUrl;
	private String identStatusUrl;
	private String oauthTokenUrl;
	private String prefIdentVerType;
	private Boolean qualSigAllowed;
	private String signUrl;
	private Boolean simpleSigAllowed;
	private String srsClientId;
	private String srsClientSecret;
	private String startIdentUrl;
	private String verifyEvidenceUrl;

	/**
	 * Each name matches a field, and every field but ignoredAttributes is listed; there is no
	 * separate name attribute, as getName and setName work on displayName.
	 */
	private static final String[] attributeNames = { "orgId", "active", "apiKey", "apiUrl", "clientCertificate", "clientId", "clientKey", "clientSecret", "displayName", "dsaSignUrl", "environment", "httpBasicAuthPassword", "httpBasicAuthPwd", "httpBasicAuthUser", "identificationUrl", "identityVerificationType", "identityVerificationTypeOther", "loginPassword", "loginUrl", "loginUsername", "partnerAccount", "partnerAccountPassword", "partnerAccountPwd", "partnerRole", "pendingUrl", "providerId", "providersUrl", "remSigProvTypeId", "serverCertificate", "serviceUrl", "signUnitId", "signingKey", "signmeApiUrl", "signmeWebUrl", "softSignUnit", "type", "typeId", "username", "verifyUrl", "eidas", "qes", "realtime", "webflow", "advancedSigAllowed", "claimedIdentity", "digSealSigAllowed", "getIdentProvidersUrl", "identStatusUrl", "oauthTokenUrl", "prefIdentVerType", "qualSigAllowed", "signUrl", "simpleSigAllowed", "srsClientId", "srsClientSecret", "startIdentUrl", "verifyEvidenceUrl" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/**
	 * Returns the boxed flag as stored, so null is possible, unlike the is-getters that turn null
	 * into false.
	 */
	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public String getApiUrl()
	{
		return apiUrl;
	}

	public byte[] getClientCertificate()
	{
		return clientCertificate;
	}

	public Long getClientId()
	{
		return clientId;
	}

	public String getClientKey()
	{
		return clientKey;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDsaSignUrl()
	{
		return dsaSignUrl;
	}

	public String getEnvironment()
	{
		return environment;
	}

	public String getHttpBasicAuthPassword()
	{
		return httpBasicAuthPassword;
	}

	public String getHttpBasicAuthPwd()
	{
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPwd(String httpBasicAuthPwd)
	{
		this.httpBasicAuthPwd = httpBasicAuthPwd;
	}

	public String getHttpBasicAuthUser()
	{
		return httpBasicAuthUser;
	}

	public void setHttpBasicAuthUser(String httpBasicAuthUser)
	{
		this.httpBasicAuthUser = httpBasicAuthUser;
	}

	public String getIdentificationUrl()
	{
		return identificationUrl;
	}

	public String getIdentityVerificationType()
	{
		return identityVerificationType;
	}

	public String getIdentityVerificationTypeOther()
	{
		return identityVerificationTypeOther;
	}

	public String[] getIgnoredAttributes()
	{
		return ignoredAttributes;
	}

	public void setIgnoredAttributes(String[] ignoredAttributes)
	{
		this.ignoredAttributes = ignoredAttributes;
	}

	public String getLoginPassword()
	{
		return loginPassword;
	}

	public String getLoginUrl()
	{
		return loginUrl;
	}

	public String getLoginUsername()
	{
		return loginUsername;
	}

	public String getPartnerAccount()
	{
		return partnerAccount;
	}

	public void setPartnerAccount(String partnerAccount)
	{
		this.partnerAccount = partnerAccount;
	}

	public String getPartnerAccountPassword()
	{
		return partnerAccountPassword;
	}

	public String getPartnerAccountPwd()
	{
		return partnerAccountPwd;
	}

	public void setPartnerAccountPwd(String partnerAccountPwd)
	{
		this.partnerAccountPwd = partnerAccountPwd;
	}

	public String getPartnerRole()
	{
		return partnerRole;
	}

	public void setPartnerRole(String partnerRole)
	{
		this.partnerRole = partnerRole;
	}

	public String getPendingUrl()
	{
		return pendingUrl;
	}

	public void setPendingUrl(String pendingUrl)
	{
		this.pendingUrl = pendingUrl;
	}

	/** The provider's ID: the ID of its row. */
	public Long getProviderId()
	{
		return getId();
	}

	public String getProvidersUrl()
	{
		return providersUrl;
	}

	public Long getRemSigProvTypeId()
	{
		return remSigProvTypeId;
	}

	/**
	 * Setting this ID overrides type and typeId in getType and getTypeId; setting it back to null
	 * brings their stored fallbacks back.
	 */
	public void setRemSigProvTypeId(Long remSigProvTypeId)
	{
		this.remSigProvTypeId = remSigProvTypeId;
	}

	public byte[] getServerCertificate()
	{
		return serverCertificate;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public Long getSignUnitId()
	{
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId)
	{
		this.signUnitId = signUnitId;
	}

	public String getSigningKey()
	{
		return signingKey;
	}

	public String getSignmeApiUrl()
	{
		return signmeApiUrl;
	}

	public void setSignmeApiUrl(String signmeApiUrl)
	{
		this.signmeApiUrl = signmeApiUrl;
	}

	public String getSignmeWebUrl()
	{
		return signmeWebUrl;
	}

	public void setSignmeWebUrl(String signmeWebUrl)
	{
		this.signmeWebUrl = signmeWebUrl;
	}

	public String getSoftSignUnit()
	{
		return softSignUnit;
	}

	/** The provider's name: the displayName that is stored, under the name its writers and readers use. */
	@Override
	public String getName()
	{
		// Since getName and setName share displayName, a name set through setName is what
		// getDisplayName returns, and the reverse.
		return displayName;
	}

	@Override
	public void setName(String name)
	{
		this.displayName = name;
	}

	/** The provider type: the remSigProvTypeId that is stored, under the name its readers use. */
	public Integer getType()
	{
		// Example: remSigProvTypeId 3 gives 3; with remSigProvTypeId null and type 2 it gives 2,
		// and with both null it gives null. intValue keeps only the low 32 bits of the Long.
		return remSigProvTypeId == null ? type : Integer.valueOf(remSigProvTypeId.intValue());
	}

	/** The provider type: the remSigProvTypeId that is stored, under the name its readers use. */
	public Long getTypeId()
	{
		// Same choice as getType but without narrowing: remSigProvTypeId 3 gives 3, and only when
		// it is null does the stored typeId come back.
		return remSigProvTypeId == null ? typeId : remSigProvTypeId;
	}

	public String getUsername()
	{
		return username;
	}

	public String getVerifyUrl()
	{
		return verifyUrl;
	}

	/** Whether the provider serves qualified signatures (action type 9). */
	public boolean isEidas()
	{
		// Null counts as false, so a provider whose qualSigAllowed was never set is treated as not
		// serving this kind.
		return Boolean.TRUE.equals(qualSigAllowed);
	}

	/** Whether the provider serves advanced signatures (action type 8). */
	public boolean isQes()
	{
		// Reads advancedSigAllowed, not the qes field; null counts as false.
		return Boolean.TRUE.equals(advancedSigAllowed);
	}

	/** Whether the provider serves digital seals (action type 17). */
	public boolean isRealtime()
	{
		// Reads digSealSigAllowed, not the realtime field; null counts as false.
		return Boolean.TRUE.equals(digSealSigAllowed);
	}

	/** Whether the provider serves simple signatures (action type 18). */
	public boolean isWebflow()
	{
		// Reads simpleSigAllowed, not the webflow field; null counts as false.
		return Boolean.TRUE.equals(simpleSigAllowed);
	}

	/**
	 * Setting this flag changes what isQes returns.
	 */
	public void setAdvancedSigAllowed(Boolean advancedSigAllowed)
	{
		this.advancedSigAllowed = advancedSigAllowed;
	}

	public void setClaimedIdentity(String claimedIdentity)
	{
		this.claimedIdentity = claimedIdentity;
	}

	/**
	 * Setting this flag changes what isRealtime returns.
	 */
	public void setDigSealSigAllowed(Boolean digSealSigAllowed)
	{
		this.digSealSigAllowed = digSealSigAllowed;
	}

	public void setGetIdentProvidersUrl(String getIdentProvidersUrl)
	{
		this.getIdentProvidersUrl = getIdentProvidersUrl;
	}

	public void setIdentStatusUrl(String identStatusUrl)
	{
		this.identStatusUrl = identStatusUrl;
	}

	public void setOauthTokenUrl(String oauthTokenUrl)
	{
		this.oauthTokenUrl = oauthTokenUrl;
	}

	public void setPrefIdentVerType(String prefIdentVerType)
	{
		this.prefIdentVerType = prefIdentVerType;
	}

	/**
	 * Setting this flag changes what isEidas returns.
	 */
	public void setQualSigAllowed(Boolean qualSigAllowed)
	{
		this.qualSigAllowed = qualSigAllowed;
	}

	public void setSignUrl(String signUrl)
	{
		this.signUrl = signUrl;
	}

	/**
	 * Setting this flag changes what isWebflow returns.
	 */
	public void setSimpleSigAllowed(Boolean simpleSigAllowed)
	{
		this.simpleSigAllowed = simpleSigAllowed;
	}

	public void setSrsClientId(String srsClientId)
	{
		this.srsClientId = srsClientId;
	}

	public void setSrsClientSecret(String srsClientSecret)
	{
		this.srsClientSecret = srsClientSecret;
	}

	public void setStartIdentUrl(String startIdentUrl)
	{
		this.startIdentUrl = startIdentUrl;
	}

	public void setVerifyEvidenceUrl(String verifyEvidenceUrl)
	{
		this.verifyEvidenceUrl = verifyEvidenceUrl;
	}

	/** Swisscom signing URL. */
	public String getSignUrl()
	{
		return signUrl;
	}

	/** The claimed identity: the key that the Swisscom seal signs with. */
	public String getClaimedIdentity()
	{
		return claimedIdentity;
	}
}
