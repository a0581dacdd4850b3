package welroren.user.bo;

import seltato.Entity;

public class PersonDataType extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long createdBy;

	private static final String[] attributeNames = { "description", "orgId", "createdBy" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setCreatedBy(Long createdBy)
	{
		this.createdBy = createdBy;
	}

	/**
	 * The built-in name of a person data type. There are none built in, so this is "UNKNOWN" and
	 * callers take the description stored in the database.
	 */
	public static String getPersonDataTypeAsString(Integer personDataTypeId)
	{
		return "UNKNOWN";
	}
}
