package welroren.ca.certmanage.bo;

import seltato.Entity;

public class RegAuthExtLdapDr extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long extLdapDirId;
	private Long registrationAuthorityId;

	private static final String[] attributeNames = { "extLdapDirId", "registrationAuthorityId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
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
