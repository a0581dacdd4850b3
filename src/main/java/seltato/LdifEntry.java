package seltato;

import java.util.HashMap;

public class LdifEntry
{
	private String dn;
	private HashMap<String, LdifAttribute> attributes = new HashMap<String, LdifAttribute>();
	
	public LdifEntry(String dn, LdifAttribute[] attributes)
	{
		this.dn = dn;
		for (LdifAttribute attribute : attributes)
		{
			this.attributes.put(attribute.getName(), attribute);
		}
	}
	
	public String getDn()
	{
		return dn;
	}
	
	public LdifAttribute getAttribute(String name)
	{
		return this.attributes.get(name);
	}
}
