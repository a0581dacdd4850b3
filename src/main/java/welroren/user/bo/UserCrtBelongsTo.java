/*
 * Links a user ID, by userIdId, and an organisation to a certificate through hashCertificate; only
 * userIdId has a getter.
 */
package welroren.user.bo;

import seltato.Entity;

public class UserCrtBelongsTo extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userIdId;
	/**
	 * hashCertificate and orgId can be set but not read back through this class.
	 */
	private Long hashCertificate;
	private Long orgId;

	private static final String[] attributeNames = { "userIdId", "hashCertificate", "orgId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public void setHashCertificate(Long hashCertificate)
	{
		this.hashCertificate = hashCertificate;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
