package seltato;

/**
 * Context data of a card session that goes along with the card commands, e.g. into MSE Set AT.
 */
public class CardContext
{
	private final byte[] bytes;

	public CardContext()
	{
		this(new byte[0]);
	}

	public CardContext(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
