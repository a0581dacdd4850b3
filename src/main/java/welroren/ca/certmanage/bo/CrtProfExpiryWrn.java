/*
 * Holds one expiry-warning rule of a certificate profile: how many minutes ahead to warn, whether
 * to warn the certificate holder and the registration authority, and a warning time. The profile
 * ID and the three warning settings can be set, while warnTime is only read.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;
import seltato.Entity;

public class CrtProfExpiryWrn extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long warnBeforeMinutes;
	private Boolean warnCertHolder;
	private Boolean warnRegistAuth;
	private Date warnTime;
	private Long certProfileId;

	private static final String[] attributeNames = { "warnBeforeMinutes", "warnCertHolder", "warnRegistAuth", "warnTime", "certProfileId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getWarnBeforeMinutes()
	{
		return warnBeforeMinutes;
	}

	/**
	 * Returns the Boolean as stored, so callers must handle null as well as true and false.
	 */
	public Boolean getWarnCertHolder()
	{
		return warnCertHolder;
	}

	public Boolean getWarnRegistAuth()
	{
		return warnRegistAuth;
	}

	public Date getWarnTime()
	{
		return warnTime;
	}

	public void setCertProfileId(Long certProfileId)
	{
		this.certProfileId = certProfileId;
	}

	/** The minutes before expiry are the warnBeforeMinutes. */
	public void setWarnMinutes(Long warnMinutes)
	{
		this.warnBeforeMinutes = warnMinutes;
	}

	public void setWarnCertHolder(Boolean warnCertHolder)
	{
		this.warnCertHolder = warnCertHolder;
	}

	public void setWarnRegistAuth(Boolean warnRegistAuth)
	{
		this.warnRegistAuth = warnRegistAuth;
	}
}
