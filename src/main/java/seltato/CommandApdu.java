package seltato;

/**
 * A command APDU: header, optional data and expected length, as sent to the card.
 */
public class CommandApdu
{
	private final byte[] bytes;

	public CommandApdu(byte[] bytes)
	{
		this.bytes = bytes.clone();
	}

	public byte[] getBytes()
	{
		return bytes.clone();
	}
}
