/*
 * Entity with no attributes; defAttributes returns one shared empty static array on every call.
 */
package welroren.secappserver.archisafe.bo;

import seltato.Entity;

public class XaipCont extends Entity
{
	private static final long serialVersionUID = 20240101001L;


	private static final String[] attributeNames = {  };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
