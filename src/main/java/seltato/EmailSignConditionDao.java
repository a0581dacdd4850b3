package seltato;

import welroren.secpki.bo.EmailCondition;

/** The conditions under which the SMTP gateway signs a mail part (table EmailSignCondition). */
public class EmailSignConditionDao extends AbstractDao<EmailCondition>
{
	public EmailSignConditionDao(RequestContext requestContext, DaoSettings daoSettings)
	{
		super(requestContext, daoSettings);
	}

	@Override
	protected EmailCondition create()
	{
		EmailCondition condition = new EmailCondition();
		condition.setTableName("EmailSignCondition");
		return condition;
	}
}
