package welroren.bo;

import seltato.Entity;

/** A colour of an organisation's theme: a CSS variable (such as --text-primary) and its value. */
public class OrgThemeColor extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "name", "value" };

	private Long orgId;
	private String name;
	private String value;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
