package seltato;

/**
 * Thrown by a {@link CardChannel} when the card cannot answer.
 */
public class CardChannelException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CardChannelException(String message)
	{
		super(message);
	}
}
