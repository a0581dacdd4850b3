/*
 * Keeps the read, flagged and deleted flags for the message whose ID is in sdeMessageId, laid out
 * like DocumentFlags.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class MessageFlags extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long sdeMessageId;
	/**
	 * Each flag is a nullable Boolean returned unchanged, so unboxing an unset one throws a
	 * NullPointerException; PortalOptions instead maps null to false.
	 */
	private Boolean read;
	private Boolean flagged;
	private Boolean deleted;

	private static final String[] attributeNames = { "sdeMessageId", "read", "flagged", "deleted" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSdeMessageId()
	{
		return sdeMessageId;
	}

	public void setSdeMessageId(Long sdeMessageId)
	{
		this.sdeMessageId = sdeMessageId;
	}

	public Boolean getRead()
	{
		return read;
	}

	public void setRead(Boolean read)
	{
		this.read = read;
	}

	public Boolean getFlagged()
	{
		return flagged;
	}

	public void setFlagged(Boolean flagged)
	{
		this.flagged = flagged;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}
}
