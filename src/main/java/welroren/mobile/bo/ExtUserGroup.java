package welroren.mobile.bo;

import seltato.Entity;

/**
 * A group of an external directory: of an LDAP directory (service type 1) or an OIDC identity
 * provider such as Azure AD (service type 2), whose ID is the referenceId; externalGroupId is the
 * group's ID at the provider.
 */
public class ExtUserGroup extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name", "externalGroupId", "referenceId", "serviceType", "orgId", "sortOrder" };

	private String name;
	private String externalGroupId;
	private Long referenceId;
	private Long serviceType;
	private Long orgId;
	private String sortOrder;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getGroupId() { return getId(); }
	public Long getEntityId() { return getId(); }
	public String getGroupName() { return name; }
	public Long getProviderId() { return referenceId; }
	public void setIdentityProviderId(Long providerId) { this.referenceId = providerId; }
	public Long getTypeId() { return serviceType; }
	public boolean isLdapGroup() { return Long.valueOf(1).equals(serviceType); }
	public boolean isOidcGroup() { return Long.valueOf(2).equals(serviceType); }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getExternalGroupId() { return externalGroupId; }
	public void setExternalGroupId(String externalGroupId) { this.externalGroupId = externalGroupId; }
	public Long getReferenceId() { return referenceId; }
	public void setReferenceId(Long referenceId) { this.referenceId = referenceId; }
	public Long getServiceType() { return serviceType; }
	public void setServiceType(Long serviceType) { this.serviceType = serviceType; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getSortOrder() { return sortOrder; }
	public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }
}
