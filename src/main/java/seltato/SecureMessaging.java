/*
 * Protects command APDUs and checks their responses on one card channel, using a shared send
 * sequence counter. wrap and unwrap each add one to the counter before use. The instance must
 * therefore see each command wrapped and then its response unwrapped, in that order, and never two
 * calls at once. The counter, encrypted with the matching cipher key, serves as the CBC IV.
 * Together with the padded header and the data objects, the counter also feeds the SingleDesMac
 * check value.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

/**
 * ISO 7816-4 secure messaging after PACE: command data encrypted into DO87, Le in DO97, and a
 * CMAC over the send sequence counter, the header and the data objects in DO8E; responses are
 * checked and decrypted the same way.
 */
public class SecureMessaging
{
	private final boolean persistent;
	private final CipherKey encSend;
	private final CipherKey encReceive;
	private final CipherKey macSend;
	private final CipherKey macReceive;
	/**
	 * Advanced on every wrap and every unwrap, even when unwrap then throws. Access to it is not
	 * synchronized.
	 */
	private BigInteger counter;

	/**
	 * @param macReceive the MAC key of responses, null for the one of commands
	 * @param counter the send sequence counter before the first command
	 */
	public SecureMessaging(boolean persistent, CipherKey encSend, CipherKey encReceive, CipherKey macSend, CipherKey macReceive, BigInteger counter)
	{
		this.persistent = persistent;
		this.encSend = encSend;
		this.encReceive = encReceive;
		this.macSend = macSend;
		this.macReceive = macReceive == null ? macSend : macReceive;
		this.counter = counter;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public BigInteger getCounter()
	{
		return counter;
	}

	/**
	 * Protects a plain command APDU (short or extended length).
	 */
	public byte[] wrap(byte[] apdu) throws ServiceException
	{
		if (apdu.length < 4)
		{
			throw new ServiceException("A command APDU needs four header bytes");
		}
		byte[] data = new byte[0];
		byte[] le = null;
		boolean extended = apdu.length > 6 && apdu[4] == 0;
		int body = apdu.length - 4;
		// Covers commands with no data: either one Le byte (00 84 00 00 08 gives Le 08) or an
		// extended Le of 00 xx xx.
		if (body == 1 || (body == 3 && apdu[4] == 0))
		{
			le = Arrays.copyOfRange(apdu, 4, apdu.length);
		}
		else if (body > 1)
		{
			int lcSize = extended ? 3 : 1;
			// A short Lc is byte 4. An extended Lc is bytes 5 and 6 after a 00, so 00 DA 01 02 00
			// 01 2C gives 300.
			int lc = extended ? (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF) : apdu[4] & 0xFF;
			data = Arrays.copyOfRange(apdu, 4 + lcSize, 4 + lcSize + lc);
			if (apdu.length > 4 + lcSize + lc)
			{
				// Any bytes left after the data are Le and are kept raw.
				le = Arrays.copyOfRange(apdu, 4 + lcSize + lc, apdu.length);
			}
		}
		byte[] ssc = increment();
		// Setting bits 0x0C in CLA marks the command as secure messaging with an authenticated
		// header.
		byte[] header = {(byte) (apdu[0] | 0x0C), apdu[1], apdu[2], apdu[3]};
		ByteArrayOutputStream objects = new ByteArrayOutputStream();
		if (data.length > 0)
		{
			// The padded data is CBC encrypted, and the DO87 value begins with the padding
			// indicator 01.
			byte[] cryptogram = cbc(encSend, encSend.encrypt(ssc), pad(data, encSend.getBlockSize()), true);
			objects.writeBytes(new TlvBuilder(0x87, new byte[] {1}, cryptogram).encode());
		}
		if (le != null)
		{
			// An extended Le of 00 xx xx loses its leading zero byte.
			objects.writeBytes(new TlvBuilder(0x97, le.length == 3 ? Arrays.copyOfRange(le, 1, 3) : le).encode());
		}
		// The MAC covers the SSC, the padded header, and DO87/DO97 as encoded, all padded once
		// more; DO8E then carries 8 bytes.
		byte[] macInput = concat(ssc, pad(header, macSend.getBlockSize()), objects.toByteArray());
		objects.writeBytes(new TlvBuilder(0x8E, new SingleDesMac(macSend).computeMac(pad(macInput, macSend.getBlockSize()), 8)).encode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header);
		int lc = objects.size();
		// More than 255 bytes of objects forces the extended form; for example, 300 becomes 00 01
		// 2C, followed by Le 00 00.
		boolean extendedOut = extended || lc > 0xFF;
		out.writeBytes(extendedOut ? new byte[] {0, (byte) (lc >> 8), (byte) lc} : new byte[] {(byte) lc});
		out.writeBytes(objects.toByteArray());
		out.writeBytes(extendedOut ? new byte[] {0, 0} : new byte[] {0});
		return out.toByteArray();
	}

	/**
	 * Checks and decrypts a protected response; a bare status word without MAC (the card's plain
	 * error status) is returned as it is, any other response without MAC is refused.
	 */
	public byte[] unwrap(byte[] response) throws ServiceException
	{
		// Incremented before parsing, so a response that is rejected or passed through still uses
		// up a counter value.
		byte[] ssc = increment();
		// The last two bytes are the status word and are left out of the parse.
		Map<Integer, byte[]> objects = TlvBuilder.parse(response, 0, response.length - 2);
		byte[] cryptogram = objects.containsKey(0x87) ? Arrays.copyOfRange(objects.get(0x87), 1, objects.get(0x87).length) : null;
		byte[] status = objects.get(0x99);
		byte[] mac = objects.get(0x8E);
		if (mac == null)
		{
			// An error status such as 6A 82 comes back unchanged, while a bare 90 00 is refused.
			if (response.length == 2 && (response[0] != (byte) 0x90 || response[1] != 0))
			{
				return response;
			}
			throw new ServiceException("The card's response has no MAC");
		}
		// Relies on DO8E being the last object, with a two-byte header, right before the status
		// word; an 8-byte MAC therefore cuts 12 trailing bytes.
		byte[] macInput = concat(ssc, Arrays.copyOf(response, response.length - 4 - mac.length));
		if (!Arrays.equals(mac, new SingleDesMac(macReceive).computeMac(pad(macInput, macReceive.getBlockSize()), mac.length)))
		{
			throw new ServiceException("The card's response has a wrong MAC");
		}
		// When there is no DO87, the data is empty.
		byte[] data = cryptogram == null ? new byte[0] : unpad(cbc(encReceive, encReceive.encrypt(ssc), cryptogram, false));
		// When DO99 is present, its value replaces the trailing status word.
		return concat(data, status == null ? Arrays.copyOfRange(response, response.length - 2, response.length) : status);
	}

	/**
	 * Returns the new counter, sized to the send key's block length through
	 * AgreementPublicKey.unsigned.
	 */
	private byte[] increment()
	{
		counter = counter.add(BigInteger.ONE);
		return AgreementPublicKey.unsigned(counter, encSend.getBlockSize());
	}

	/**
	 * The input must be whole blocks, otherwise copying past the end of out throws. The chaining
	 * value is always the ciphertext block.
	 */
	private static byte[] cbc(CipherKey key, byte[] iv, byte[] in, boolean encrypt)
	{
		int size = key.getBlockSize();
		byte[] out = new byte[in.length];
		byte[] chain = iv;
		for (int i = 0; i < in.length; i += size)
		{
			byte[] block = Arrays.copyOfRange(in, i, i + size);
			if (encrypt)
			{
				for (int k = 0; k < size; k++)
				{
					block[k] ^= chain[k];
				}
				chain = key.encrypt(block);
				System.arraycopy(chain, 0, out, i, size);
			}
			else
			{
				byte[] plain = key.decrypt(block);
				for (int k = 0; k < size; k++)
				{
					out[i + k] = (byte) (plain[k] ^ chain[k]);
				}
				chain = block;
			}
		}
		return out;
	}

	/** ISO 9797-1 padding method 2: 80 and zeros up to a whole block. */
	static byte[] pad(byte[] data, int size)
	{
		// Always adds at least one byte: 5 bytes with size 8 become 8, and 16 bytes with size 16
		// become 32.
		byte[] out = Arrays.copyOf(data, (data.length / size + 1) * size);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private static byte[] unpad(byte[] data) throws ServiceException
	{
		int i = data.length - 1;
		// Strips trailing zeros and then requires the 80 marker, so all-zero or empty input is
		// refused.
		while (i >= 0 && data[i] == 0)
		{
			i--;
		}
		if (i < 0 || data[i] != (byte) 0x80)
		{
			throw new ServiceException("The card's response has a wrong padding");
		}
		return Arrays.copyOf(data, i);
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
