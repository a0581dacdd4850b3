package welroren.ca.certmanage.bo;

import seltato.Entity;

public class RegAuthCrtProf extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long certProfileId;
	private String objectType;
	private String parent;
	private Long registrationAuthorityId;

	private static final String[] attributeNames = { "certProfileId", "objectType", "parent", "registrationAuthorityId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setCertProfileId(Long certProfileId)
	{
		this.certProfileId = certProfileId;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public void setParent(String parent)
	{
		this.parent = parent;
	}

	public void setRegistrationAuthorityId(Long registrationAuthorityId)
	{
		this.registrationAuthorityId = registrationAuthorityId;
	}
}
