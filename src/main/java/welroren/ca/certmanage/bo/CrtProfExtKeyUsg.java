/*
 * Links one extended key usage, given as an OID string, to a certificate profile; both can be set,
 * and only the OID is read back.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class CrtProfExtKeyUsg extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String oid;
	private Long certProfileId;

	private static final String[] attributeNames = { "oid", "certProfileId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getOid()
	{
		return oid;
	}

	public void setCertProfileId(Long certProfileId)
	{
		this.certProfileId = certProfileId;
	}

	public void setOid(String oid)
	{
		this.oid = oid;
	}
}
