/*
 * Records one folder status change on top of StatusHstry: the old and new status IDs and a rule
 * ID, with getType fixed at 0.
 */
package welroren.mobile.portal.bo;

public class FolderStatusHstry extends StatusHstry
{
	private static final long serialVersionUID = 20240101001L;

	private Long oldStatusId;
	/**
	 * statusId is an Integer while oldStatusId is a Long, so comparing the two needs a conversion.
	 */
	private Integer statusId;
	private Long ruleId;

	private static final String[] attributeNames = { "objectId", "description", "changeDate", "reference", "notice", "oldStatusId", "statusId", "ruleId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOldStatusId()
	{
		return oldStatusId;
	}

	public void setOldStatusId(Long oldStatusId)
	{
		this.oldStatusId = oldStatusId;
	}

	public Integer getStatusId()
	{
		return statusId;
	}

	public void setStatusId(Integer statusId)
	{
		this.statusId = statusId;
	}

	public Long getRuleId()
	{
		return ruleId;
	}

	public void setRuleId(Long ruleId)
	{
		this.ruleId = ruleId;
	}

	/**
	 * Returns 0 whatever the fields hold, where DocStatusHstry returns 1.
	 */
	@Override
	public long getType()
	{
		return 0;
	}
}
