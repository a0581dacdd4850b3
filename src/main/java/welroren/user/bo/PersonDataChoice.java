package welroren.user.bo;

import seltato.Entity;

/**
 * A choice that a person data type offers: its description, for the type of personDataTypeId.
 */
public class PersonDataChoice extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private static final String[] attributeNames = { "description", "personDataTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
