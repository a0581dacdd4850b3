/*
 * The status of a user: its type ID, who confirmed and last modified it, when it changed, a
 * description and the last login date. Static helpers turn a type ID into text for messages.
 */
package welroren.user.bo;

import java.util.Date;
import seltato.Entity;

public class UserStatus extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long confirmedBy;
	private Date lastLoginDate;
	private Long modifiedBy;
	private Date statusChangeDate;
	private String statusDescription;
	private Long userIdId;
	private Long userStatusTypeId;

	private static final String[] attributeNames = { "confirmedBy", "lastLoginDate", "modifiedBy", "statusChangeDate", "statusDescription", "userIdId", "userStatusTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getConfirmedBy()
	{
		return confirmedBy;
	}

	public Date getLastLoginDate()
	{
		return lastLoginDate;
	}

	public Long getModifiedBy()
	{
		return modifiedBy;
	}

	public Date getStatusChangeDate()
	{
		return statusChangeDate;
	}

	public String getStatusDescription()
	{
		return statusDescription;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public Long getUserStatusTypeId()
	{
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId)
	{
		this.userStatusTypeId = userStatusTypeId;
	}

	/** Status type 1: the user may log in. */
	public static final long ACTIVE = 1L;

	/** The name of a status type for messages: "active" or the type's number. */
	public static String getUserStatusAsString(int userStatusTypeId)
	{
		// The int is widened to long to compare with ACTIVE: 1 yields active, and 3 yields status
		// 3.
		return userStatusTypeId == ACTIVE ? "active" : "status " + userStatusTypeId;
	}

	public static String getUserStatusAsString(UserStatus status)
	{
		// A missing status or a missing type ID yields unknown instead of a NullPointerException.
		if (status == null || status.getUserStatusTypeId() == null)
			return "unknown";
		// intValue keeps only the low 32 bits, so a type ID of 4294967297 becomes 1 and reads as
		// active.
		return getUserStatusAsString(status.getUserStatusTypeId().intValue());
	}
}
