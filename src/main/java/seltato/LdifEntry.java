package seltato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LdifEntry
{
	private String dn;
	private HashMap<String, List<LdifAttribute>> attributes = new HashMap<String, List<LdifAttribute>>();
	
	public LdifEntry(String dn, LdifAttribute[] attributes)
	{
		this.dn = dn;
		for (LdifAttribute attribute : attributes)
		{
			this.attributes.computeIfAbsent(attribute.getName(), name -> new ArrayList<LdifAttribute>()).add(attribute);
		}
	}
	
	public String getDn()
	{
		return dn;
	}
	
	/**
	 * @return the first value of the attribute, or null
	 */
	public LdifAttribute getAttribute(String name)
	{
		List<LdifAttribute> values = this.attributes.get(name);
		return values == null ? null : values.get(0);
	}

	/**
	 * @return all values of the attribute in their LDIF order, or null
	 */
	public List<LdifAttribute> getAttributes(String name)
	{
		return this.attributes.get(name);
	}
}
