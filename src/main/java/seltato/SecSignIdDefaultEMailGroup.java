/*
 * Binds the base class to the email validation pattern type ids, with group type 2 and fixed
 * names; the base class uses these values to find, create and fill this default group.
 */
package seltato;

import java.util.Set;

/**
 * Default email group for the SecSign ID email patterns.
 */
public class SecSignIdDefaultEMailGroup extends DefaultEMailGroup
{

	public SecSignIdDefaultEMailGroup(RequestContext context)
	{
		super(context);
	}

	@Override
	protected Set<Integer> getPatternTypeIds()
	{
		return EMailPatternTypeHandler.emailValidationIds;
	}

	@Override
	protected String getDisplayName()
	{
		return "SecSign ID Default EMail Group";
	}

	@Override
	protected String getGroupName()
	{
		return "SecSignIDDefaultEMailGroup";
	}

	@Override
	protected int getGroupType()
	{
		return 2;
	}
}
