package seltato;

/**
 * One attribute line of an LDIF entry. The raw value is set only for Base64 ("::") values.
 */
public class LdifAttribute
{
	private String name;
	private String value;
	private byte[] rawValue;

	public LdifAttribute(String name, String value, byte[] rawValue)
	{
		this.name = name;
		this.value = value;
		this.rawValue = rawValue;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the value as written in the LDIF line (still Base64 for "::" values)
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * @return the decoded bytes of a Base64 value, or null for a plain value
	 */
	public byte[] getRawValue()
	{
		return rawValue;
	}
}
