package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * The link of a smartcard to an identity profile, with its status (1 active, 3 retired).
 */
public class SmartcardIdProf extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long smartcardId;
	private Long idProfileId;
	private Long status;

	private static final String[] attributeNames = { "smartcardId", "idProfileId", "status" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getStatus() { return status; }
}
