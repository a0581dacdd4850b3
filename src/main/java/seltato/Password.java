package seltato;

import java.nio.charset.StandardCharsets;

/**
 * A card password (CAN, PIN or PUK) with the id under which the card knows it.
 */
public abstract class Password
{
	private final String value;

	protected Password()
	{
		this(null);
	}

	protected Password(String value)
	{
		this.value = value;
	}

	public abstract int getPasswordId();

	public abstract String getName();

	public int getId()
	{
		return getPasswordId();
	}

	/**
	 * The reference of the password in CHANGE REFERENCE DATA and RESET RETRY COUNTER.
	 */
	public int getReference()
	{
		return getPasswordId();
	}

	/**
	 * The password's bytes, or null if it has no value (entered on the reader's pin pad).
	 */
	public byte[] getValue()
	{
		return value == null ? null : value.getBytes(StandardCharsets.ISO_8859_1);
	}
}
