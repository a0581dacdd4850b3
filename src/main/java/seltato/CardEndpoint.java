package seltato;

/**
 * A card connection whose reader can take a PIN on its pin pad.
 */
public interface CardEndpoint extends CardConnection
{
	/**
	 * Sends a VERIFY command into which the reader puts the PIN entered on its pin pad.
	 * @param pinOffset where the PIN block starts in the command's data
	 * @param pinFormat the PIN block format (e.g. 2 for ISO 9564 format 2)
	 */
	byte[] verifyPinOnPad(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength) throws CardException, ServiceException;

	/**
	 * Sends a CHANGE REFERENCE DATA command into which the reader puts the old and the new PIN.
	 */
	byte[] modifyPinOnPad(byte[] command, int oldPinOffset, int newPinOffset, byte pinFormat, int minLength, int maxLength) throws CardException, ServiceException;
}
