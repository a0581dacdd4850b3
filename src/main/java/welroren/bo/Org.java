package welroren.bo;

import seltato.Entity;

/** An organisation (tenant) of the server: its short name picks it from a host name or request. */
public class Org extends Entity
{
	private static final long serialVersionUID = 100020L;

	private static final String[] attributeNames = { "shortName", "name", "ltaConnectionId" };

	private String shortName;
	private String name;
	private String ltaConnectionId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return getId(); }
	public String getShortName() { return shortName; }
	public void setShortName(String shortName) { this.shortName = shortName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLtaConnectionId() { return ltaConnectionId; }
	public void setLtaConnectionId(String ltaConnectionId) { this.ltaConnectionId = ltaConnectionId; }
}
