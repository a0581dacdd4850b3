/*
 * Sends ISO 7816 command APDUs over a CardEndpoint, and transmitApdu, which the select and read
 * commands use, hides the 61 xx and 6C xx handshakes. selectFile returns the FCI and records
 * whether the read uses extended length. readBinary takes the file size from that FCI, so a select
 * must come before each read, as readFile does. PIN blocks and pin pad calls serve the PIN
 * commands.
 */
package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Sends command APDUs to a card through its endpoint: file selection and reading, PIN blocks and
 * PIN entry on the reader's pin pad.
 */
public class CardTransmitter implements CommandTransmitter
{
	private final CardEndpoint endpoint;
	private boolean extendedRead;

	public CardTransmitter(CardEndpoint endpoint)
	{
		this.endpoint = endpoint;
	}

	public CardEndpoint getCardReader()
	{
		return endpoint;
	}

	@Override
	public CardConnection getConnection()
	{
		return endpoint;
	}

	public void reset() throws CardException, ServiceException
	{
		endpoint.reset();
	}

	@Override
	public byte[] transmit(byte[] apdu) throws CardException, ServiceException
	{
		return transmitApdu(apdu);
	}

	/**
	 * Sends one command; 61 xx fetches the remaining response bytes, 6C xx repeats the command with
	 * the length the card asked for.
	 */
	protected byte[] transmitApdu(byte[] apdu) throws CardException, ServiceException
	{
		byte[] rsp = endpoint.transmit(apdu);
		if (rsp == null || rsp.length < 2)
		{
			throw new ServiceException("The card returned no status word");
		}
		// A 6C xx reply gives the right Le. A 4-byte command gets xx appended and a longer one has
		// its last byte replaced, so 00 B0 00 00 00 is resent once as 00 B0 00 00 xx.
		if (rsp[rsp.length - 2] == 0x6C && apdu.length >= 4)
		{
			byte[] again = new byte[apdu.length == 4 ? 5 : apdu.length];
			System.arraycopy(apdu, 0, again, 0, apdu.length);
			again[again.length - 1] = rsp[rsp.length - 1];
			rsp = endpoint.transmit(again);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Each 61 xx fetches xx more bytes with GET RESPONSE. The data is gathered without the
		// status words, and only the last reply keeps its own.
		while (rsp.length >= 2 && rsp[rsp.length - 2] == 0x61)
		{
			data.write(rsp, 0, rsp.length - 2);
			rsp = endpoint.transmit(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, rsp[rsp.length - 1]});
		}
		if (data.size() == 0)
		{
			return rsp;
		}
		data.write(rsp, 0, rsp.length);
		return data.toByteArray();
	}

	@Override
	public void selectMasterFile() throws CardException, ServiceException
	{
		checkStatus(transmitApdu(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00}), "Selecting the master file failed");
	}

	/**
	 * Selects the elementary file with the given id (its low 16 bits).
	 * @param extended if the file is read with extended length later on
	 * @return the file control information returned by the card
	 */
	public byte[] selectFile(int fileId, byte p1, byte p2, boolean extended) throws CardException, ServiceException
	{
		// P2 with both 0x0C bits set asks for no FCI, so no Le is sent; otherwise the zeroed
		// eighth byte is Le 00. P2 04 gives 8 bytes and 0C gives 7.
		boolean answer = (p2 & 0x0C) != 0x0C;
		byte[] cmd = new byte[answer ? 8 : 7];
		cmd[1] = (byte) 0xA4;
		cmd[2] = p1;
		cmd[3] = p2;
		cmd[4] = 2;
		cmd[5] = (byte) (fileId >> 8);
		cmd[6] = (byte) fileId;
		byte[] rsp = transmitApdu(cmd);
		checkStatus(rsp, "Selecting file " + Integer.toHexString(fileId & 0xFFFF) + " failed");
		// This is set only after a successful select, and readBinary picks its chunk size from it.
		extendedRead = extended;
		byte[] fci = new byte[rsp.length - 2];
		System.arraycopy(rsp, 0, fci, 0, fci.length);
		return fci;
	}

	/**
	 * Reads the selected file; its size comes from the file control information (tag 80 or 81),
	 * else the file is read until the card reports its end.
	 */
	public byte[] readBinary(byte[] selectResult) throws CardException, ServiceException
	{
		int size = fileSize(selectResult);
		// A 500-byte file read without extended length takes 231, 231 and 38 bytes.
		int chunk = extendedRead ? 0x7FFF : 0xE7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (size < 0 || out.size() < size)
		{
			int offset = out.size();
			// P1-P2 holds the offset in 15 bits, since bit 8 of P1 set means a short file id.
			// Reading therefore stops past 0x7FFF and returns what was read.
			if (offset > 0x7FFF)
			{
				break;
			}
			int le = size < 0 ? chunk : Math.min(chunk, size - offset);
			byte[] cmd = le > 0xFF
					? new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, 0x00, (byte) (le >> 8), (byte) le}
					: new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) le};
			byte[] rsp = transmitApdu(cmd);
			int sw = ((rsp[rsp.length - 2] & 0xFF) << 8) | (rsp[rsp.length - 1] & 0xFF);
			// With an unknown size, 6B00 after some data means the file ended on a chunk boundary.
			if (sw == 0x6B00 && size < 0 && offset > 0)
			{
				break;
			}
			// Besides 9000, only 6282 (end of file before Le bytes) is accepted. Its data is kept,
			// and like any reply shorter than Le it ends the read.
			if (sw != 0x9000 && sw != 0x6282)
			{
				throw new CardException(sw, "Reading the file failed");
			}
			out.write(rsp, 0, rsp.length - 2);
			if (sw == 0x6282 || rsp.length - 2 < le)
			{
				break;
			}
		}
		return out.toByteArray();
	}

	@Override
	public byte[] readFile(int fileId, byte p1, byte p2, boolean extended) throws CardException, ServiceException
	{
		return readBinary(selectFile(fileId, p1, p2, extended));
	}

	private static int fileSize(byte[] fci)
	{
		// Skips a 62 header, then walks one-byte tags and lengths looking for 80 or 81, read
		// big-endian: 62 04 80 02 01 F4 gives 500. Without one, -1 makes readBinary read to the
		// end.
		int i = 0;
		if (fci.length > 1 && fci[0] == 0x62)
		{
			i += 2;
		}
		while (i + 1 < fci.length)
		{
			int tag = fci[i] & 0xFF;
			int len = fci[i + 1] & 0xFF;
			if ((tag == 0x80 || tag == 0x81) && i + 2 + len <= fci.length)
			{
				int size = 0;
				for (int k = 0; k < len; k++)
				{
					size = (size << 8) | (fci[i + 2 + k] & 0xFF);
				}
				return size;
			}
			i += 2 + len;
		}
		return -1;
	}

	/**
	 * Cuts a file's content to its first TLV object, dropping the padding behind it.
	 */
	protected static byte[] extractContent(byte[] data)
	{
		if (data.length < 2)
		{
			return data;
		}
		// A tag whose first byte has all low 5 bits set runs on while bit 8 is set, and a length
		// byte above 0x80 counts the length bytes after it. For example, 30 03 01 02 03 FF FF is
		// cut to 5 bytes.
		int i = 1;
		if ((data[0] & 0x1F) == 0x1F)
		{
			while (i < data.length && (data[i] & 0x80) != 0)
			{
				i++;
			}
			i++;
		}
		if (i >= data.length)
		{
			return data;
		}
		int len = data[i] & 0xFF;
		i++;
		if (len > 0x80)
		{
			int n = len & 0x7F;
			len = 0;
			for (int k = 0; k < n && i < data.length; k++)
			{
				len = (len << 8) | (data[i++] & 0xFF);
			}
		}
		int total = i + len;
		if (total >= data.length || total <= 0)
		{
			return data;
		}
		byte[] content = new byte[total];
		System.arraycopy(data, 0, content, 0, total);
		return content;
	}

	/**
	 * Builds an ISO 9564 format 2 PIN block: 2 and the PIN length, the digits, F as padding.
	 */
	protected static byte[] toPinBlock(byte[] pin) throws ServiceException
	{
		if (pin.length > 14)
		{
			throw new ServiceException("The PIN is too long for a PIN block: " + pin.length);
		}
		// Eight bytes fit the 2 and length nibbles plus 14 digits: PIN "1234" as ASCII gives 24 12
		// 34 FF FF FF FF FF.
		byte[] block = new byte[8];
		java.util.Arrays.fill(block, (byte) 0xFF);
		block[0] = (byte) (0x20 | pin.length);
		for (int i = 0; i < pin.length; i++)
		{
			int digit = pin[i] - '0';
			if (digit < 0 || digit > 9)
			{
				throw new ServiceException("The PIN must consist of digits");
			}
			int pos = 1 + i / 2;
			block[pos] = (byte) (i % 2 == 0 ? (digit << 4) | (block[pos] & 0x0F) : (block[pos] & 0xF0) | digit);
		}
		return block;
	}

	protected byte[] verifyPinOnPad(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength, PinPadCallback callback) throws CardException, ServiceException
	{
		if (callback != null)
		{
			callback.onStart();
		}
		// onStop runs in finally, so it follows onStart even when the reader throws.
		try
		{
			return endpoint.verifyPinOnPad(command, pinOffset, pinFormat, minLength, maxLength);
		}
		finally
		{
			if (callback != null)
			{
				callback.onStop();
			}
		}
	}

	protected byte[] modifyPinOnPad(byte[] command, int oldPinOffset, int newPinOffset, PinPadCallback callback, byte pinFormat, int minLength, int maxLength) throws CardException, ServiceException
	{
		if (callback != null)
		{
			callback.onStart();
		}
		try
		{
			return endpoint.modifyPinOnPad(command, oldPinOffset, newPinOffset, pinFormat, minLength, maxLength);
		}
		finally
		{
			if (callback != null)
			{
				callback.onStop();
			}
		}
	}

	private static void checkStatus(byte[] rsp, String message) throws CardException
	{
		if (rsp[rsp.length - 2] != (byte) 0x90 || rsp[rsp.length - 1] != 0x00)
		{
			throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], message);
		}
	}
}
