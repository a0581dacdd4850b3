/*
 * An entity with no attributes: defAttributes returns a new empty array each call.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class NoteFlags extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	@Override
	public String[] defAttributes()
	{
		return new String[0];
	}
}
