/*
 * Holds one organisation's settings as an entity: plain values (base URL, language, region,
 * default, enabled flag, meta tags) and Long keys of texts and theme images. defAttributes hands
 * the base class the names in attributeNames, which match the fields one for one and in
 * declaration order, so the two lists have to stay in step. Three short getters are second names
 * for existing fields. setColumnsToDefault passes its argument straight on to the base class's
 * setFieldsToNull.
 */
package welroren.bo;

import seltato.Entity;

/**
 * The settings of an organisation: its base URL (whose host name picks the organisation of a
 * request), language and region, the texts of its service and user names, and the images of its
 * logos and favicon.
 */
public class OrgConfig extends Entity
{
	/**
	 * Fixed at 1; changing it makes OrgConfig objects serialized before the change fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Spelled exactly like the fields below and in the same order; defAttributes returns this same
	 * array on every call, so a field left out of it is not among the entity's declared
	 * attributes.
	 */
	private static final String[] attributeNames = { "orgId", "baseUrl", "language", "region", "orgDefault", "enabledFlag", "metaDescription", "metaRobots", "serviceNameTextId", "userEntityNameTextId", "serviceLogoId", "serviceLogoTypeId", "loginLogoId", "loginLogoTypeId", "loginImageId", "extSignaturePageLogoId", "extSignaturePageLogoTypeId", "secSignAppLogoId", "favIconId" };

	/**
	 * Key of the organisation these settings belong to; being a Long, it is null until set.
	 */
	private Long orgId;
	private String baseUrl;
	private String language;
	private String region;
	private String orgDefault;
	/**
	 * Boxed Boolean: getEnabledFlag returns null when the flag is unset, so unboxing the result
	 * directly in a condition throws NullPointerException.
	 */
	private Boolean enabledFlag;
	private String metaDescription;
	private String metaRobots;
	private Long serviceNameTextId;
	private Long userEntityNameTextId;
	/**
	 * The service logo, the login logo and the external signature page logo each pair an image key
	 * with a ...TypeId key; loginImageId, secSignAppLogoId and favIconId have no type key.
	 */
	private Long serviceLogoId;
	private Long serviceLogoTypeId;
	private Long loginLogoId;
	private Long loginLogoTypeId;
	private Long loginImageId;
	private Long extSignaturePageLogoId;
	private Long extSignaturePageLogoTypeId;
	private Long secSignAppLogoId;
	private Long favIconId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Returns the same language field as getLanguage; there is no separate default-language field,
	 * so setLanguage changes both results.
	 */
	public String getDefaultLanguage() { return language; }
	/**
	 * Same value as getExtSignaturePageLogoId under a shorter name.
	 */
	public Long getExtSigLogoId() { return extSignaturePageLogoId; }
	/**
	 * Same value as getFavIconId; the two names differ only in the case of the I.
	 */
	public Long getFaviconId() { return favIconId; }

	/** Marks the columns to be set back to their default (null) by the next update. */
	public void setColumnsToDefault(String[] columns) { setFieldsToNull(columns); }

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getBaseUrl() { return baseUrl; }
	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getRegion() { return region; }
	public void setRegion(String region) { this.region = region; }
	public String getOrgDefault() { return orgDefault; }
	public void setOrgDefault(String orgDefault) { this.orgDefault = orgDefault; }
	public Boolean getEnabledFlag() { return enabledFlag; }
	public void setEnabledFlag(Boolean enabledFlag) { this.enabledFlag = enabledFlag; }
	public String getMetaDescription() { return metaDescription; }
	public void setMetaDescription(String metaDescription) { this.metaDescription = metaDescription; }
	public String getMetaRobots() { return metaRobots; }
	public void setMetaRobots(String metaRobots) { this.metaRobots = metaRobots; }
	public Long getServiceNameTextId() { return serviceNameTextId; }
	public void setServiceNameTextId(Long serviceNameTextId) { this.serviceNameTextId = serviceNameTextId; }
	public Long getUserEntityNameTextId() { return userEntityNameTextId; }
	public void setUserEntityNameTextId(Long userEntityNameTextId) { this.userEntityNameTextId = userEntityNameTextId; }
	public Long getServiceLogoId() { return serviceLogoId; }
	public void setServiceLogoId(Long serviceLogoId) { this.serviceLogoId = serviceLogoId; }
	public Long getServiceLogoTypeId() { return serviceLogoTypeId; }
	public void setServiceLogoTypeId(Long serviceLogoTypeId) { this.serviceLogoTypeId = serviceLogoTypeId; }
	public Long getLoginLogoId() { return loginLogoId; }
	public void setLoginLogoId(Long loginLogoId) { this.loginLogoId = loginLogoId; }
	public Long getLoginLogoTypeId() { return loginLogoTypeId; }
	public void setLoginLogoTypeId(Long loginLogoTypeId) { this.loginLogoTypeId = loginLogoTypeId; }
	public Long getLoginImageId() { return loginImageId; }
	public void setLoginImageId(Long loginImageId) { this.loginImageId = loginImageId; }
	public Long getExtSignaturePageLogoId() { return extSignaturePageLogoId; }
	public void setExtSignaturePageLogoId(Long extSignaturePageLogoId) { this.extSignaturePageLogoId = extSignaturePageLogoId; }
	public Long getExtSignaturePageLogoTypeId() { return extSignaturePageLogoTypeId; }
	public void setExtSignaturePageLogoTypeId(Long extSignaturePageLogoTypeId) { this.extSignaturePageLogoTypeId = extSignaturePageLogoTypeId; }
	public Long getSecSignAppLogoId() { return secSignAppLogoId; }
	public void setSecSignAppLogoId(Long secSignAppLogoId) { this.secSignAppLogoId = secSignAppLogoId; }
	public Long getFavIconId() { return favIconId; }
	public void setFavIconId(Long favIconId) { this.favIconId = favIconId; }
}
