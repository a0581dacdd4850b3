package seltato;

/**
 * A sign configuration of an organization: the remote signature provider and the user whose
 * signature certificate signs.
 */
public class SignatureConfig extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long orgId;
	private Long remoteSigProvId;
	private Long sigCertUserIdId;

	private static final String[] attributeNames = { "name", "orgId", "remoteSigProvId", "sigCertUserIdId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public Long getRemoteSigProvId() { return remoteSigProvId; }
	public Long getSigCertUserIdId() { return sigCertUserIdId; }
}
