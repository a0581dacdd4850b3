package seltato;

import java.io.ByteArrayOutputStream;

/**
 * A multi purpose card: a key is imported onto it and signs with the card's default security
 * environment; any command can be sent to it.
 */
public abstract class AbstractMultiCardReader extends CardTransmitter
{
	protected AbstractMultiCardReader(CardHandle card) throws CardException, ServiceException
	{
		super(card);
	}

	public String getCardName()
	{
		return "Multi purpose card";
	}

	/**
	 * Imports the key onto the card with PUT DATA.
	 */
	public void importKey(byte[] keyBin) throws CardException, ServiceException
	{
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.writeBytes(new byte[] {0x00, (byte) 0xDB, 0x3F, (byte) 0xFF, 0, (byte) (keyBin.length >> 8), (byte) keyBin.length});
		command.writeBytes(keyBin);
		transmitCommand(new CommandApdu(command.toByteArray()));
	}

	/**
	 * Sends the command; any status but 9000 is an error.
	 */
	public void transmitCommand(CommandApdu command) throws CardException, ServiceException
	{
		checkResponse(transmit(command.getBytes()), "The card refused the command");
	}

	/**
	 * Resets the card, so its security status (the verified PIN) is cleared.
	 */
	public void resetUses() throws CardException, ServiceException
	{
		reset();
	}

	/**
	 * Signs with PSO COMPUTE DIGITAL SIGNATURE: the data as given when hashIsDigest, else behind the
	 * hash algorithm's DigestInfo prefix oid4Hash (none if null).
	 * @param rsaLength the length of the card's RSA key in bits, 0 for another key
	 */
	protected byte[] sign(byte[] data, byte[] oid4Hash, int rsaLength, boolean rsaPSS, boolean hashIsDigest) throws CardException, ServiceException
	{
		ByteArrayOutputStream input = new ByteArrayOutputStream();
		if (!hashIsDigest && oid4Hash != null)
		{
			input.writeBytes(oid4Hash);
		}
		input.writeBytes(data);
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.writeBytes(new byte[] {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, 0, (byte) (input.size() >> 8), (byte) input.size()});
		command.writeBytes(input.toByteArray());
		command.writeBytes(new byte[] {0, 0});
		byte[] rsp = transmit(command.toByteArray());
		checkResponse(rsp, "Computing the signature failed");
		return java.util.Arrays.copyOf(rsp, rsp.length - 2);
	}

	private static void checkResponse(byte[] rsp, String message) throws CardException
	{
		if (rsp[rsp.length - 2] != (byte) 0x90 || rsp[rsp.length - 1] != 0x00)
		{
			throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], message);
		}
	}
}
