package welroren.bo;

import seltato.Entity;

/** A kind of e-mail template group: SecSign ID (2) or signature portal (3). */
public class EMailGroupType extends Entity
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
