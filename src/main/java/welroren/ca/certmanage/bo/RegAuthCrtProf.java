/*
 * Records a registration authority's link to a certificate profile as a pair of IDs; both can be
 * set and the profile ID read back.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class RegAuthCrtProf extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * Only settable here; no getter in this class returns it.
	 */
	private Long registrationAuthorityId;
	private Long certProfileId;

	/** A subquery with column ID 1 selects the certificate profile of the mapping. */
	private static final String[] attributeNames = { "registrationAuthorityId", "certProfileId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getCertProfileId()
	{
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId)
	{
		this.certProfileId = certProfileId;
	}

	public void setRegistrationAuthorityId(Long registrationAuthorityId)
	{
		this.registrationAuthorityId = registrationAuthorityId;
	}
}
