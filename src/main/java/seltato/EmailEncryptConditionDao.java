package seltato;

import welroren.secpki.bo.EmailCondition;

/** The conditions under which the SMTP gateway encrypts a mail part (table EmailEncryptCondition). */
public class EmailEncryptConditionDao extends AbstractDao<EmailCondition>
{
	public EmailEncryptConditionDao(RequestContext requestContext, DaoSettings daoSettings)
	{
		super(requestContext, daoSettings);
	}

	@Override
	protected EmailCondition create()
	{
		EmailCondition condition = new EmailCondition();
		condition.setTableName("EmailEncryptCondition");
		return condition;
	}
}
