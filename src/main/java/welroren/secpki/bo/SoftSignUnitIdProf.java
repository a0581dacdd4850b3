package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;

/**
 * The link of a soft sign unit to an identity profile, active from its activation date.
 */
public class SoftSignUnitIdProf extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long softSignUnitId;
	private Long idProfileId;
	private Boolean active;
	private Date activationDate;

	private static final String[] attributeNames = { "softSignUnitId", "idProfileId", "active", "activationDate" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Boolean getActive() { return active; }
	public Date getActivationDate() { return activationDate; }
}
