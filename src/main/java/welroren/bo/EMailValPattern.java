/*
 * Holds one placeholder record; defAttributes reports its name as the only attribute.
 */
package welroren.bo;

import seltato.Entity;

/** A placeholder that e-mail templates may hold. */
public class EMailValPattern extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name" };

	private String name;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
