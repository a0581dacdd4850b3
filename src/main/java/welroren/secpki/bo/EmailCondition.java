package welroren.secpki.bo;

import seltato.Entity;

/**
 * A condition under which the SMTP gateway signs or encrypts a mail part (see EmailConditionMatcher
 * for its form): optionally only for the mail of one user, and the mode to sign or encrypt in.
 * Sign and encryption conditions are stored in tables of their own.
 */
public class EmailCondition extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "condition", "userId", "mode" };

	private String condition;
	private Long userId;
	private Integer mode;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getCondition() { return condition; }

	public Long getUserId() { return userId; }

	public Integer getMode() { return mode; }

}
