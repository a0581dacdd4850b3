/*
 * An Entity with no fields of its own, whose defAttributes returns an empty list of names.
 */
package welroren.user.bo;

import seltato.Entity;

public class UserAgent extends Entity
{
	private static final long serialVersionUID = 20240101001L;


	private static final String[] attributeNames = {  };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
