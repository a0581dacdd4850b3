/*
 * Holds the settings of one external OpenID Connect identity provider for an organisation: its
 * endpoints, client credentials, scope and prompt, the username claim, tenant data and several
 * flags. It extends Entity, implements seltato.ExtUserGroupProvider, and overrides getName and
 * setName to keep the name in its own field. autoOnboarding and azure can be read raw through
 * their get accessors or through is accessors that count null as false. active has only the raw
 * getter.
 */
package welroren.mobile.bo;

import seltato.Entity;

/**
 * An external OpenID Connect identity provider (for example Azure AD) at which users of an organisation log in.
 */
public class OidcIdentityProv extends Entity implements seltato.ExtUserGroupProvider {

	private static final long serialVersionUID = 20240101011L;

	/**
	 * Twenty-one names, one per field below in field order. A field added without an entry here is
	 * left out of what defAttributes reports.
	 */
	private static final String[] attributeNames = { "Name", "displayName", "identifier", "url", "issuerUrl",
			"authorizationEndpoint", "tokenEndpoint", "clientId", "clientSecret", "redirectUri", "scope", "prompt",
			"usernameClaim", "urlAfterLogin", "groupName", "tenant", "tenantId", "autoOnboarding", "azure", "active",
			"orgId" };

	private String name;
	private String displayName;
	private String identifier;
	private String url;
	private String issuerUrl;
	private String authorizationEndpoint;
	private String tokenEndpoint;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String scope;
	private String prompt;
	private String usernameClaim;
	private String urlAfterLogin;
	private String groupName;
	private String tenant;
	private String tenantId;
	private Boolean autoOnboarding;
	private Boolean azure;
	private Boolean active;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Overrides the inherited name accessors so the provider's name lives in this class's name
	 * field.
	 */
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getIssuerUrl() { return issuerUrl; }
	public void setIssuerUrl(String issuerUrl) { this.issuerUrl = issuerUrl; }
	public String getAuthorizationEndpoint() { return authorizationEndpoint; }
	public void setAuthorizationEndpoint(String authorizationEndpoint) { this.authorizationEndpoint = authorizationEndpoint; }
	public String getTokenEndpoint() { return tokenEndpoint; }
	public void setTokenEndpoint(String tokenEndpoint) { this.tokenEndpoint = tokenEndpoint; }
	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getClientSecret() { return clientSecret; }
	public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
	public String getRedirectUri() { return redirectUri; }
	public void setRedirectUri(String redirectUri) { this.redirectUri = redirectUri; }
	public String getScope() { return scope; }
	public void setScope(String scope) { this.scope = scope; }
	public String getPrompt() { return prompt; }
	public void setPrompt(String prompt) { this.prompt = prompt; }
	public String getUsernameClaim() { return usernameClaim; }
	public void setUsernameClaim(String usernameClaim) { this.usernameClaim = usernameClaim; }
	public String getUrlAfterLogin() { return urlAfterLogin; }
	public void setUrlAfterLogin(String urlAfterLogin) { this.urlAfterLogin = urlAfterLogin; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public String getTenant() { return tenant; }
	public void setTenant(String tenant) { this.tenant = tenant; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	/**
	 * Boolean.TRUE.equals maps null to false, so null gives false and TRUE gives true.
	 * getAutoOnboarding still returns null, for callers that must tell an unset value from false.
	 */
	public boolean isAutoOnboarding() { return Boolean.TRUE.equals(autoOnboarding); }
	public Boolean getAutoOnboarding() { return autoOnboarding; }
	public void setAutoOnboarding(Boolean autoOnboarding) { this.autoOnboarding = autoOnboarding; }
	/**
	 * Same null-to-false reading for azure as for autoOnboarding.
	 */
	public boolean isAzure() { return Boolean.TRUE.equals(azure); }
	public Boolean getAzure() { return azure; }
	public void setAzure(Boolean azure) { this.azure = azure; }
	/**
	 * active has no is form; unboxing getActive() when it is null throws NullPointerException.
	 */
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
}
