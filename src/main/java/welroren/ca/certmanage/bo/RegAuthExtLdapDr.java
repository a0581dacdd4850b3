/*
 * Links a registration authority to an external LDAP directory by their two IDs; both can be set
 * and the directory ID read back.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class RegAuthExtLdapDr extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * Only settable here; no getter in this class returns it.
	 */
	private Long registrationAuthorityId;
	private Long extLdapDirId;

	/** A subquery with column ID 1 selects the directory of the mapping. */
	private static final String[] attributeNames = { "registrationAuthorityId", "extLdapDirId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getExtLdapDirId()
	{
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId)
	{
		this.extLdapDirId = extLdapDirId;
	}

	public void setRegistrationAuthorityId(Long registrationAuthorityId)
	{
		this.registrationAuthorityId = registrationAuthorityId;
	}
}
