package seltato;

/**
 * A card in a comfort reader: a reader that may run PACE itself and carry the secure channel, and
 * that tells which ID card functions it supports.
 */
public interface ComfortCardReader extends CardHandle
{
	boolean supportsPace();

	boolean supportsEid();

	boolean supportsEsign();

	/**
	 * Lets the reader run PACE with the card.
	 * @param paceContext additional context data for the card, or null
	 */
	PaceResult establishSecureChannel(CardContext cardContext, Password password, byte[] paceContext) throws CardException, ServiceException;
}
