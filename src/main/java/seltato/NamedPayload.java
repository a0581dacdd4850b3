/*
 * Holds a name and a byte array payload, both set in the constructor and read through getters.
 */
package seltato;

public class NamedPayload
{
	private String name;
	private byte[] payload;
	
	public NamedPayload(String name, byte[] payload)
	{
		super();
		this.name = name;
		this.payload = payload;
	}
	
	public String getName()
	{
		return name;
	}
	
	public byte[] getPayload()
	{
		return payload;
	}
}
