package seltato;

/**
 * Thrown by a {@link CardChannel} when the card cannot answer.
 */
public class CardException2 extends Exception
{
	private static final long serialVersionUID = 1L;

	public CardException2(String message)
	{
		super(message);
	}
}
