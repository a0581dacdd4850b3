/*
 * Links a sign unit to a soft-sign unit within an org through three IDs, all named in
 * attributeNames. Only the two unit IDs have getters, and no field has a setter here.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class ActiveSoftSign extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long signUnitId;
	private Long softSignUnitId;
	private Long orgId;

	private static final String[] attributeNames = { "signUnitId", "softSignUnitId", "orgId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSignUnitId()
	{
		return signUnitId;
	}

	public Long getSoftSignUnitId()
	{
		return softSignUnitId;
	}
}
