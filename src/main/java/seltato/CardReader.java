package seltato;

import java.io.ByteArrayOutputStream;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card reader in the style of the CT-API: commands go to the card in the reader (destination 0)
 * or to the reader itself (destination 1) and return the response length or a negative error.
 * The card is reached through the Java PC/SC binding. A reader that runs PACE itself (PC/SC part 10,
 * FEATURE_EXECUTE_PACE) establishes PACE for the card; pin pads are not used.
 */
public class CardReader implements CardEndpoint, PaceCardConnection
{
	public static final int ERR_INVALID = -1;
	public static final int ERR_CT = -8;
	public static final int ERR_TRANS = -10;
	public static final int ERR_MEMORY = -11;
	private static final int MAX_RESPONSE_LENGTH = 0x10002;
	private static final int GET_FEATURE_REQUEST = 3400;
	private static final int FEATURE_EXECUTE_PACE = 0x20;

	private final CardTerminal terminal;
	private Card card;
	private Integer paceControlCode;
	private boolean paceEstablished;

	public CardReader(CardTerminal terminal) throws ServiceException
	{
		this.terminal = terminal;
		connect();
	}

	private void connect() throws ServiceException
	{
		try
		{
			card = terminal.connect("*");
		}
		catch (javax.smartcardio.CardException e)
		{
			throw new ServiceException("No card in reader " + terminal.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sends a command and copies the response with its status word into the response buffer.
	 * @return the length of the response, or a negative error code
	 */
	public int transmit(byte destination, byte source, int commandLength, byte[] command, int maxResponseLength, byte[] response)
	{
		if (destination != 0)
		{
			return ERR_CT;
		}
		if (commandLength > command.length || commandLength < 4)
		{
			return ERR_INVALID;
		}
		byte[] apdu = new byte[commandLength];
		System.arraycopy(command, 0, apdu, 0, commandLength);
		byte[] answer;
		try
		{
			ResponseAPDU r = card.getBasicChannel().transmit(new CommandAPDU(apdu));
			answer = r.getBytes();
		}
		catch (javax.smartcardio.CardException | RuntimeException e)
		{
			Log.error(e);
			return ERR_TRANS;
		}
		if (answer.length > maxResponseLength || answer.length > response.length)
		{
			return ERR_MEMORY;
		}
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	/**
	 * Throws if the result of transmit is an error code.
	 */
	public static void checkResult(int result) throws ServiceException
	{
		if (result < 0)
		{
			throw new ServiceException("Card reader error " + result);
		}
	}

	/**
	 * The reader adds no secure messaging of its own, so the command goes out unchanged.
	 */
	public byte[] transformCommand(byte[] command, byte idAppId) throws SmartCardException
	{
		if (command == null || command.length < 4)
		{
			throw new SmartCardException("Invalid command APDU");
		}
		return command;
	}

	@Override
	public byte[] transmit(byte[] apdu) throws ServiceException
	{
		byte[] buffer = new byte[MAX_RESPONSE_LENGTH];
		int length = transmit((byte) 0, (byte) 2, apdu.length, apdu, buffer.length, buffer);
		checkResult(length);
		byte[] response = new byte[length];
		System.arraycopy(buffer, 0, response, 0, length);
		return response;
	}

	@Override
	public void reset() throws ServiceException
	{
		paceEstablished = false;
		try
		{
			card.disconnect(true);
		}
		catch (javax.smartcardio.CardException e)
		{
			Log.error(e);
		}
		connect();
	}

	@Override
	public byte[] verifyPinOnPad(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength) throws ServiceException
	{
		throw new ServiceException("The card reader " + terminal.getName() + " has no pin pad");
	}

	@Override
	public byte[] modifyPinOnPad(byte[] command, int oldPinOffset, int newPinOffset, byte pinFormat, int minLength, int maxLength) throws ServiceException
	{
		throw new ServiceException("The card reader " + terminal.getName() + " has no pin pad");
	}

	/**
	 * The control code of a PC/SC part 10 request on this platform.
	 */
	static int controlCode(int function)
	{
		return System.getProperty("os.name", "").startsWith("Windows") ? 0x310000 | (function << 2) : 0x42000000 + function;
	}

	/**
	 * Looks up the reader's control code for PACE.
	 */
	@Override
	public void prepare() throws ServiceException
	{
		paceEstablished = false;
		if (paceControlCode != null)
		{
			return;
		}
		byte[] features;
		try
		{
			features = card.transmitControlCommand(controlCode(GET_FEATURE_REQUEST), new byte[0]);
		}
		catch (javax.smartcardio.CardException | RuntimeException e)
		{
			throw new ServiceException("The card reader " + terminal.getName() + " lists no features: " + e.getMessage(), e);
		}
		for (int i = 0; i + 6 <= features.length; i += 2 + (features[i + 1] & 0xFF))
		{
			if ((features[i] & 0xFF) == FEATURE_EXECUTE_PACE && features[i + 1] == 4)
			{
				paceControlCode = ((features[i + 2] & 0xFF) << 24) | ((features[i + 3] & 0xFF) << 16) | ((features[i + 4] & 0xFF) << 8) | (features[i + 5] & 0xFF);
			}
		}
		if (paceControlCode == null)
		{
			throw new ServiceException("The card reader " + terminal.getName() + " does not support PACE.");
		}
	}

	/**
	 * Lets the reader establish PACE (EstablishPACEChannel) with the password; a password without
	 * value is entered on the reader.
	 * @return the result with the card's EF.CardAccess and certification authority references
	 */
	@Override
	public PaceResult establishPace(Password password) throws CardException, ServiceException
	{
		prepare();
		byte[] pin = password.getValue() == null ? new byte[0] : password.getValue();
		int length = 5 + pin.length;
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(0x02);
		in.write(length);
		in.write(length >> 8);
		in.write(password.getPasswordId());
		in.write(0);
		in.write(pin.length);
		in.write(pin, 0, pin.length);
		in.write(0);
		in.write(0);
		byte[] out;
		try
		{
			out = card.transmitControlCommand(paceControlCode, in.toByteArray());
		}
		catch (javax.smartcardio.CardException | RuntimeException e)
		{
			throw new ServiceException("PACE with " + password.getName() + " failed: " + e.getMessage(), e);
		}
		int result = out.length < 4 ? -1 : (out[0] & 0xFF) | (out[1] & 0xFF) << 8 | (out[2] & 0xFF) << 16 | (out[3] & 0xFF) << 24;
		if (result != 0 || out.length < 10)
		{
			throw new ServiceException("PACE with " + password.getName() + " failed, reader result " + Integer.toHexString(result));
		}
		if (out[6] != (byte) 0x90 || out[7] != 0)
		{
			throw new CardException(out[6], out[7], "PACE with " + password.getName() + " failed");
		}
		int i = 8;
		int cardAccessLength = (out[i] & 0xFF) | (out[i + 1] & 0xFF) << 8;
		byte[] cardAccess = java.util.Arrays.copyOfRange(out, i + 2, i + 2 + cardAccessLength);
		i += 2 + cardAccessLength;
		byte[] car = reference(out, i);
		byte[] previousCar = reference(out, i + 1 + (car == null ? 0 : car.length));
		paceEstablished = true;
		return new PaceResult(null, cardAccess, null, null, car, previousCar);
	}

	private static byte[] reference(byte[] out, int i)
	{
		int length = i < out.length ? out[i] & 0xFF : 0;
		return length == 0 || i + 1 + length > out.length ? null : java.util.Arrays.copyOfRange(out, i + 1, i + 1 + length);
	}

	@Override
	public boolean isPaceEstablished()
	{
		return paceEstablished;
	}
}
