package welroren.workflow.bo;

import seltato.Entity;

/** A data item: a kind of data that user groups are granted access to (DataItemAccess), as data processes are granted. */
public class DataItem extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name", "description" };

	private String name;
	private String description;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
