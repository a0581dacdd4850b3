/*
 * Entity with no attributes; defAttributes returns the same empty static array on every call.
 */
package welroren.pintan.bo;

import seltato.Entity;

public class AppKeyProtection extends Entity
{
	private static final long serialVersionUID = 20240101001L;


	private static final String[] attributeNames = {  };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
