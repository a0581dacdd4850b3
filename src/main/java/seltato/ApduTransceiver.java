package seltato;

/**
 * Sends one command APDU and returns the card's response with its status word.
 */
public interface ApduTransceiver
{
	byte[] transceive(byte[] request, byte fastpace) throws ServiceException;
}
