/*
 * Records one smartcard history entry: the action and its type, the card, the owner and triggering
 * users, an admin, a certificate, a user and a comment. The action ID and the two user IDs can be
 * read; the other six fields can only be set.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class SmartcardHistory extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long actionId;
	private Long ownerUserIdId;
	private Long triggerUserIdId;
	private Long actionType;
	private Long adminId;
	private Long certificateId;
	private String comment;
	private Long smartcardId;
	private Long userId;

	/**
	 * Nine names, one for each field, in declaration order.
	 */
	private static final String[] attributeNames = { "actionId", "ownerUserIdId", "triggerUserIdId", "actionType", "adminId", "certificateId", "comment", "smartcardId", "userId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getActionId()
	{
		return actionId;
	}

	public Long getOwnerUserIdId()
	{
		return ownerUserIdId;
	}

	public Long getTriggerUserIdId()
	{
		return triggerUserIdId;
	}

	public void setActionType(Long actionType)
	{
		this.actionType = actionType;
	}

	public void setAdminId(Long adminId)
	{
		this.adminId = adminId;
	}

	public void setCertificateId(Long certificateId)
	{
		this.certificateId = certificateId;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setSmartcardId(Long smartcardId)
	{
		this.smartcardId = smartcardId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}
}
