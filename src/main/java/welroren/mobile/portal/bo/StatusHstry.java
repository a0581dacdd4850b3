/*
 * Abstract base for one status-history entry: the ID of the object whose status changed, the date
 * of the change, a reference and a notice. Each subclass supplies getType, which fixes what kind
 * of object objectId points to.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public abstract class StatusHstry extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * Read together with getType, since the same ID field serves both kinds of history.
	 */
	private Long objectId;
	private Date changeDate;
	private String reference;
	private String notice;

	public Long getObjectId()
	{
		return objectId;
	}

	public void setObjectId(Long objectId)
	{
		this.objectId = objectId;
	}

	public Date getChangeDate()
	{
		return changeDate;
	}

	public void setChangeDate(Date changeDate)
	{
		this.changeDate = changeDate;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public String getNotice()
	{
		return notice;
	}

	public void setNotice(String notice)
	{
		this.notice = notice;
	}

	/** 0 for a folder's history, 1 for a document's. */
	public abstract long getType();
}
