package seltato;

/**
 * Establishes PACE between a card and its reader with a password (CAN or PIN).
 */
public class PaceProtocol
{
	private final DTrustBaseCard card;

	public PaceProtocol(DTrustBaseCard card)
	{
		this.card = card;
	}

	public PaceResult establish(Password password) throws ServiceException
	{
		CardConnection connection = card.getConnection();
		if (!(connection instanceof PaceCardConnection))
		{
			throw new ServiceException("PACE with " + password.getName() + " needs a card reader that supports PACE.");
		}
		try
		{
			return ((PaceCardConnection) connection).establishPace(password);
		}
		catch (CardException e)
		{
			throw new ServiceException("PACE with " + password.getName() + " failed: " + e.getMessage(), e);
		}
	}
}
