package welroren.pintan.bo;

import seltato.Entity;

/**
 * A type of PIN/TAN policy; its description names it.
 */
public class PolicyType extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private static final String[] attributeNames = { "description" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
