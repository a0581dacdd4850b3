package welroren.bo;

import seltato.Entity;

/** A server of this product that shares the database, keyed in schedule logs and locks. */
public class SecPKIServer extends Entity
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
