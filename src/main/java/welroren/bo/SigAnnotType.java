/*
 * Holds one kind of signature annotation as an entity whose only declared attribute is its name.
 */
package welroren.bo;

import seltato.Entity;

/** A kind of signature annotation. */
public class SigAnnotType extends Entity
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
