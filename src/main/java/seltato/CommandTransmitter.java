package seltato;

/**
 * Sends command APDUs to a card and reads its files.
 */
public interface CommandTransmitter
{
	byte[] transmit(byte[] apdu) throws CardException, ServiceException;

	byte[] readFile(int fileId, byte p1, byte p2, boolean extended) throws CardException, ServiceException;

	void selectMasterFile() throws CardException, ServiceException;

	CardConnection getConnection();
}
