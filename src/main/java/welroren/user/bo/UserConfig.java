/*
 * Holds an organisation's user settings, keyed by orgId: flags for restoration, mobile devices,
 * fake password login, clearer errors and trusted devices, the initial SecSign status and the ID
 * deletion type; the class offers getters only and sets none of these fields itself.
 */
package welroren.user.bo;

import seltato.Entity;

public class UserConfig extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean activateRestoratn;
	private Boolean blockOnMobDevices;
	private Boolean fakePwLoginActive;
	/**
	 * initSecSignStatus is the only Integer among the flags; like the Boolean fields it is null
	 * when unset, and unboxing a null value throws NullPointerException.
	 */
	private Integer initSecSignStatus;
	private Boolean oneMobDevicePerUsr;
	private Long orgId;
	private Boolean showClearerErrors;
	private Boolean trustDvcNeedForLgn;
	/** How a SecSign ID of the org is deleted: 3 blocked, 4 anonymized, 5 flagged as kicked. */
	private Long secSignIdDelTypeId;

	/**
	 * Names all nine fields in declaration order.
	 */
	private static final String[] attributeNames = { "activateRestoratn", "blockOnMobDevices", "fakePwLoginActive", "initSecSignStatus", "oneMobDevicePerUsr", "orgId", "showClearerErrors", "trustDvcNeedForLgn", "secSignIdDelTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSecSignIdDelTypeId()
	{
		return secSignIdDelTypeId;
	}

	public Boolean getActivateRestoratn()
	{
		return activateRestoratn;
	}

	public Boolean getBlockOnMobDevices()
	{
		return blockOnMobDevices;
	}

	public Boolean getFakePwLoginActive()
	{
		return fakePwLoginActive;
	}

	public Integer getInitSecSignStatus()
	{
		return initSecSignStatus;
	}

	public Boolean getOneMobDevicePerUsr()
	{
		return oneMobDevicePerUsr;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public Boolean getShowClearerErrors()
	{
		return showClearerErrors;
	}

	public Boolean getTrustDvcNeedForLgn()
	{
		return trustDvcNeedForLgn;
	}
}
