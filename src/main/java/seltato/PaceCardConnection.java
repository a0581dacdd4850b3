package seltato;

/**
 * A card connection through a reader that runs PACE itself and keeps the secure channel.
 */
public interface PaceCardConnection extends CardConnection
{
	/**
	 * Makes the reader ready for PACE with the card.
	 */
	void prepare() throws CardException, ServiceException;

	/**
	 * Runs PACE with the given password; the reader then carries the secure channel.
	 */
	PaceResult establishPace(Password password) throws CardException, ServiceException;

	boolean isPaceEstablished();
}
