/*
 * Describes one registration authority: its name, enabled flag, administrator group and e-mail
 * address, e-mail and template groups, debtor number and organisation. Its ID comes from the base
 * entity, which getRegistrationAuthorityId and setRegistrationAuthorityId read and write directly.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class RegistAuth extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean active;
	private Long adminUserGroupId;
	private Long eMailGroupId;
	private Long emailTemplateGroupId;
	private Boolean enabled;
	private String name;
	private String adminEMailAddr;
	private String debtorNumber;
	private Long orgId;

	/**
	 * Lists each of the nine fields by name, in declaration order; the base entity's ID is not
	 * among them.
	 */
	private static final String[] attributeNames = { "active", "adminUserGroupId", "eMailGroupId", "emailTemplateGroupId", "enabled", "name", "adminEMailAddr", "debtorNumber", "orgId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** The status that the registration authority's resource sets and filters by (enabled). */
	public Boolean getActive()
	{
		return enabled;
	}

	public Long getAdminUserGroupId()
	{
		return adminUserGroupId;
	}

	public Long getEMailGroupId()
	{
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId)
	{
		this.eMailGroupId = eMailGroupId;
	}

	public Long getEmailTemplateGroupId()
	{
		return emailTemplateGroupId;
	}

	/**
	 * Returns null when the flag was never set, so callers must not unbox it without a check.
	 */
	public Boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(Boolean enabled)
	{
		this.enabled = enabled;
	}

	/** The registration authority's ID is its key. */
	public Long getRegistrationAuthorityId()
	{
		return getId();
	}

	/**
	 * Writes the base entity's ID, so it also changes what getId returns.
	 */
	public void setRegistrationAuthorityId(Long registrationAuthorityId)
	{
		setId(registrationAuthorityId);
	}

	public void setAdminEMailAddr(String adminEMailAddr)
	{
		this.adminEMailAddr = adminEMailAddr;
	}

	public void setDebtorNumber(String debtorNumber)
	{
		this.debtorNumber = debtorNumber;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setAdminUserGroupId(Long adminUserGroupId)
	{
		this.adminUserGroupId = adminUserGroupId;
	}
}
