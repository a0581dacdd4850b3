package seltato;

/**
 * The connection to a card in a reader: sends command APDUs and resets the card.
 */
public interface CardConnection
{
	/**
	 * @return the response data followed by the status word
	 */
	byte[] transmit(byte[] apdu) throws CardException, ServiceException;

	void reset() throws CardException, ServiceException;
}
