/*
 * Drives a D-Trust signature card with APDUs sent through the CommandTransmitter: the constructor
 * reads the card number from EF.GDO and then calls the subclass's initialize(). sign() hashes the
 * data if needed, selects DF.QES or DF.eSign, stores a hash algorithm id in a field and calls
 * signHash, which puts the DigestInfo header in front of the hash and hands it to
 * decryptWithCounter. That field makes decryptWithCounter send COMPUTE DIGITAL SIGNATURE instead
 * of INTERNAL AUTHENTICATE, and sign clears it afterwards. Decryption, PIN change, unblock and pin
 * pad entry each select their DF first and share the status word checks isOk and checkPinResult.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Base of the D-Trust signature cards: the signature key in DF.QES, the authentication key in
 * DF.eSign, their PINs, and the commands to sign, decrypt and manage the PINs.
 */
public abstract class DTrustBaseCard implements CardToken, MultiUseCounter
{
	/**
	 * Application identifiers sent as data of SELECT by DF name in select(); ESIGN_AID holds the
	 * authentication key and its PIN, QES_AID the signature key and PIN.QES.
	 */
	protected static final byte[] ESIGN_AID = {(byte) 0xA0, 0, 0, 1, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E};
	protected static final byte[] QES_AID = {(byte) 0xD2, 0x76, 0, 0, 0x66, 0x01};
	/**
	 * Key references handed to setSecurityEnvironment: the QES key for qualified signatures, and
	 * the authentication key once initializeKeys finds its certificate.
	 */
	protected static final int QES_KEY_REF = 0x84;
	protected static final int AUTH_KEY_REF = 0x82;
	/**
	 * File identifiers read under the master file (token info, GDO) or selected under DF.eSign
	 * (authentication certificate).
	 */
	protected static final int EF_TOKEN_INFO = 0x5032;
	protected static final int EF_GDO = 0x2F02;
	protected static final int EF_AUTH_CERT = 0xC500;
	/**
	 * Operation codes passed as the first argument of setSecurityEnvironment to name the security
	 * operation that follows.
	 */
	protected static final int SIGN = 0xB6;
	protected static final int DECIPHER = 0xB8;
	protected static final int AUTHENTICATE = 0xA4;

	private final CommandTransmitter transmitter;
	protected String tokenId;
	/**
	 * Each PinPath names the DF that holds a key; sign passes the matching one on to signHash.
	 */
	protected AbstractCardReader.PinPath qesPinPath = new AbstractCardReader.PinPath(QES_AID);
	protected AbstractCardReader.PinPath authPinPath = new AbstractCardReader.PinPath(ESIGN_AID);
	/**
	 * Parameters of PIN.QES; its PIN id is the P2 of the pin pad VERIFY, CHANGE REFERENCE DATA and
	 * RESET RETRY COUNTER for that PIN, and startPaceAndChange reads the PIN status with it.
	 */
	protected AbstractCardReader.PinParams qesPinParams = new AbstractCardReader.PinParams((byte) 0x81, qesPinPath, false, 0, (byte) 0xFF);
	/** null if the card has no authentication key */
	protected Integer authKeyRef;
	/**
	 * The key sign uses when its keyType argument is null; setKey replaces it, and it starts as
	 * the signature key.
	 */
	private CardKey key = CardKey.SIGNATURE;
	/** the hash algorithm id of the signature in progress, -1 outside of sign */
	private int hashAlgorithmId = -1;

	protected DTrustBaseCard(final CommandTransmitter transmitter) throws CardException, ServiceException
	{
		this.transmitter = transmitter;
		// getCardNumber runs before initialize(), so tokenId is already set when the subclass
		// initializes; both run inside this constructor, before the subclass's own field
		// initializers and constructor body.
		byte[] cardNumber = getCardNumber();
		tokenId = cardNumber == null ? null : HexEncoder.encode(cardNumber);
		initialize();
	}

	protected abstract void initialize() throws CardException, ServiceException;

	protected abstract void setSecurityEnvironment(int operation, int hashAlgorithm, boolean isPss, AbstractCardReader.PinPath pp, int keyRef) throws CardException, ServiceException;

	/**
	 * @return the status word of a VERIFY without PIN: 90 00 verified, 63 Cx x tries left
	 */
	protected abstract int getPinStatus(AbstractCardReader.PinParams params) throws ServiceException;

	public CardConnection getConnection()
	{
		return transmitter.getConnection();
	}

	/**
	 * Looks up the authentication key: the card has one if DF.eSign holds its certificate.
	 */
	protected void initializeKeys() throws CardException, ServiceException
	{
		selectESign();
		// SELECT by file id (P1 02) under the DF.eSign just selected, asking for no response data;
		// any status but 90 00 leaves authKeyRef null, which makes sign with the authentication
		// key and decrypt throw.
		byte[] select = transmit(new byte[] {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) (EF_AUTH_CERT >> 8), (byte) EF_AUTH_CERT});
		authKeyRef = isOk(select) ? Integer.valueOf(AUTH_KEY_REF) : null;
	}

	/**
	 * The label of the token in EF.TokenInfo, e.g. "D-TRUST Card 5.1 Multi ECC 2".
	 */
	public String getTokenInfo() throws CardException, ServiceException
	{
		transmitter.selectMasterFile();
		byte[] info = transmitter.readFile(EF_TOKEN_INFO, (byte) 0x02, (byte) 0x04, false);
		// TokenInfo ::= SEQUENCE { version, serialNumber, manufacturerID UTF8String OPTIONAL, label [0] OPTIONAL, ... }
		int[] seq = tlv(info, 0);
		String manufacturer = "";
		// Walks the children of the top-level SEQUENCE: the first label (tag 80) is returned at
		// once, otherwise the last UTF8String (tag 0C) found, or an empty string if neither
		// appears.
		for (int i = seq[1]; i < seq[1] + seq[2] && i < info.length; )
		{
			int[] e = tlv(info, i);
			String text = new String(info, e[1], e[2], StandardCharsets.UTF_8);
			if (e[0] == 0x80)
			{
				return text;
			}
			if (e[0] == 0x0C)
			{
				manufacturer = text;
			}
			// Jumps past the value to the next sibling; the i < info.length bound also stops at
			// the end of the data if the sequence length runs past it.
			i = e[1] + e[2];
		}
		return manufacturer;
	}

	/**
	 * The card number (ICCSN) from EF.GDO, null if the card has none.
	 */
	public byte[] getCardNumber() throws CardException, ServiceException
	{
		transmitter.selectMasterFile();
		byte[] gdo;
		try
		{
			gdo = transmitter.readFile(EF_GDO, (byte) 0x02, (byte) 0x04, false);
		}
		catch (CardException e)
		{
			return null;
		}
		// Only a card number object with tag 5A is accepted; a missing or unreadable EF.GDO yields
		// null rather than an exception.
		if (gdo.length < 2 || gdo[0] != 0x5A)
		{
			return null;
		}
		int[] e = tlv(gdo, 0);
		// The copy is clipped to the bytes present: 5A 0A followed by only 8 bytes gives an 8-byte
		// number instead of an index error.
		byte[] number = new byte[Math.min(e[2], gdo.length - e[1])];
		System.arraycopy(gdo, e[1], number, 0, number.length);
		return number;
	}

	/** tag, value offset and value length of the BER-TLV object at the offset */
	private static int[] tlv(byte[] data, int offset)
	{
		// Reads a one-byte tag only. A length byte up to 0x80 is the length itself; above that its
		// low bits count the length bytes that follow, so 82 01 2C gives length 300 and a value
		// offset of offset + 4.
		int tag = data[offset] & 0xFF;
		int i = offset + 1;
		int len = data[i++] & 0xFF;
		if (len > 0x80)
		{
			int n = len & 0x7F;
			len = 0;
			while (n-- > 0)
			{
				len = (len << 8) | (data[i++] & 0xFF);
			}
		}
		return new int[] {tag, i, len};
	}

	protected byte[] transmit(final byte[] command) throws ServiceException
	{
		try
		{
			return transmitter.transmit(command);
		}
		catch (CardException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	private static boolean isOk(byte[] rsp)
	{
		// Success is the status word 90 00 in the last two bytes; a response shorter than two
		// bytes is never OK.
		return rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == 0x00;
	}

	private void select(byte[] aid, String name) throws CardException, ServiceException
	{
		// SELECT by DF name: CLA 00 left by the array default, INS A4, P1 04, P2 0C asking for no
		// response data, then the AID as data.
		byte[] cmd = new byte[5 + aid.length];
		cmd[1] = (byte) 0xA4;
		cmd[2] = 0x04;
		cmd[3] = 0x0C;
		cmd[4] = (byte) aid.length;
		System.arraycopy(aid, 0, cmd, 5, aid.length);
		byte[] rsp = transmit(cmd);
		if (!isOk(rsp))
		{
			throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], "Cannot select " + name);
		}
	}

	protected void selectESign() throws CardException, ServiceException
	{
		select(ESIGN_AID, "DF.eSign");
	}

	protected void selectQes() throws CardException, ServiceException
	{
		select(QES_AID, "DF.QES");
	}

	protected void selectPath(AbstractCardReader.PinPath path) throws CardException, ServiceException
	{
		select(path.getAid(), HexEncoder.encode(path.getAid()));
	}

	protected String localizedText(int id)
	{
		return ButtonTexts.getText(id);
	}

	protected String localizedText(int id, String param)
	{
		return ButtonTexts.getText(id, param);
	}

	/**
	 * If commands that return data carry Le.
	 */
	protected boolean isLeRequired()
	{
		return true;
	}

	/**
	 * Fetches the given number of response bytes with GET RESPONSE, and any that follow.
	 */
	protected byte[] getResponse(int length) throws CardException, ServiceException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] rsp;
		// Each round asks for the count the previous status word announced; while the card answers
		// 61 xx, xx more bytes wait and another GET RESPONSE follows, with the two status bytes
		// stripped from each chunk.
		do
		{
			rsp = transmit(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, (byte) length});
			out.write(rsp, 0, rsp.length - 2);
			length = rsp[rsp.length - 1] & 0xFF;
		}
		while (rsp[rsp.length - 2] == 0x61);
		if (!isOk(rsp))
		{
			throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], "GET RESPONSE failed");
		}
		return out.toByteArray();
	}

	/**
	 * The length of each of the two components of an ECDSA signature over this hash.
	 */
	protected int computeComponentSize(final byte[] input, final byte[] oid)
	{
		// The default takes the hash length as the component size, e.g. 32 for SHA-256; subclasses
		// can override it.
		return input.length;
	}

	private static int hashAlgorithmId(HashAlgorithm hash)
	{
		// Picks the id by digest length alone: 20 gives 0, 32 gives 3, 48 gives 4, 64 gives 5, any
		// other length 2; the id goes to setSecurityEnvironment and marks a signature in progress.
		switch (hash.getDigestLength())
		{
			case 20:
				return 0;
			case 32:
				return 3;
			case 48:
				return 4;
			case 64:
				return 5;
			default:
				return 2;
		}
	}

	@Override
	public byte[] sign(final byte[] toBeSigned, final byte[] checkToBeSigned, final HashAlgorithm hashAlg, final boolean pss,
			final boolean contentsDataAreDigest, final CardKey keyType) throws CardException, ServiceException
	{
		byte[] hash = toBeSigned;
		if (!contentsDataAreDigest)
		{
			// Resetting first keeps state left from an earlier use of hashAlg out of this digest.
			hashAlg.reset();
			hashAlg.update(toBeSigned);
			hash = hashAlg.digest();
		}
		// An expected hash given by the caller must match byte for byte, so a hash of other
		// content is refused before the card is touched.
		if (checkToBeSigned != null && !java.util.Arrays.equals(hash, checkToBeSigned))
		{
			throw new ServiceException("The hash to be signed does not match the document.");
		}
		CardKey use = keyType == null ? key : keyType;
		boolean qualified = use == CardKey.SIGNATURE;
		// Any key other than SIGNATURE counts as the authentication key, which needs the
		// authKeyRef found by initializeKeys.
		if (!qualified && authKeyRef == null)
		{
			throw new ServiceException(getDescription() + " has no authentication key.");
		}
		byte[] digestInfo = DigestInfoEncoder.encode(hash, hashAlg);
		// The DigestInfo ends with the hash, so cutting hash.length bytes off leaves its algorithm
		// header, e.g. 19 of 51 bytes for SHA-256; PSS signs the bare hash, so oid stays null.
		byte[] oid = pss ? null : java.util.Arrays.copyOf(digestInfo, digestInfo.length - hash.length);
		if (qualified)
		{
			selectQes();
		}
		else
		{
			selectESign();
		}
		// Set just before signHash and cleared in finally, even when signing fails, so a later
		// decrypt or authenticate never runs as a signature.
		hashAlgorithmId = hashAlgorithmId(hashAlg);
		try
		{
			return signHash(hash, oid, pss, qualified ? qesPinPath : authPinPath, qualified ? QES_KEY_REF : authKeyRef, qualified);
		}
		finally
		{
			hashAlgorithmId = -1;
		}
	}

	/**
	 * Signs the hash; an RSA key signs the DigestInfo (oid, the DigestInfo's head, followed by the hash).
	 */
	protected byte[] signHash(final byte[] input, final byte[] oid, final boolean isPss, final AbstractCardReader.PinPath pp, final int keyRef, final boolean qualified) throws CardException, ServiceException
	{
		byte[] data = input;
		// Without PSS the data are header plus hash, e.g. 19 + 32 = 51 bytes for SHA-256; with PSS
		// or a null header the hash goes alone.
		if (oid != null && !isPss)
		{
			data = new byte[oid.length + input.length];
			System.arraycopy(oid, 0, data, 0, oid.length);
			System.arraycopy(input, 0, data, oid.length, input.length);
		}
		// componentSize 0 means the card's result is returned as sent and never DER-wrapped here.
		return decryptWithCounter(data, 0, isPss, pp, keyRef, qualified);
	}

	/**
	 * Runs the private key operation: COMPUTE DIGITAL SIGNATURE while a signature is in progress,
	 * else INTERNAL AUTHENTICATE. An ECDSA result (componentSize above 0) is returned DER encoded.
	 * @param verified if the use is one of the qualified key, which a limited card counts
	 */
	protected byte[] decryptWithCounter(final byte[] input, final int componentSize, final boolean unwrap,
			final AbstractCardReader.PinPath pp, final int rsaKeyRef, final boolean verified) throws CardException, ServiceException
	{
		// hashAlgorithmId is non-negative only inside sign, so this one method serves signatures
		// (2A 9E 9A) and INTERNAL AUTHENTICATE (88 00 00).
		boolean signing = hashAlgorithmId >= 0;
		setSecurityEnvironment(signing ? SIGN : AUTHENTICATE, hashAlgorithmId, unwrap, pp, rsaKeyRef);
		// Lc is a single byte, and Le, when isLeRequired, is a trailing 00 left by the array
		// default; a 51-byte input gives a 57-byte command.
		byte[] cmd = new byte[5 + input.length + (isLeRequired() ? 1 : 0)];
		cmd[1] = signing ? (byte) 0x2A : (byte) 0x88;
		cmd[2] = signing ? (byte) 0x9E : 0x00;
		cmd[3] = signing ? (byte) 0x9A : 0x00;
		cmd[4] = (byte) input.length;
		System.arraycopy(input, 0, cmd, 5, input.length);
		byte[] rsp = transmit(cmd);
		byte[] result;
		if (isOk(rsp))
		{
			result = java.util.Arrays.copyOf(rsp, rsp.length - 2);
		}
		else if (rsp[rsp.length - 2] == 0x61)
		{
			result = getResponse(rsp[rsp.length - 1] & 0xFF);
		}
		else
		{
			throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], localizedText(signing ? 13000023 : 13000024));
		}
		// An ECDSA card returns r and s concatenated, each componentSize bytes; only a result of
		// exactly twice that length is converted to DER.
		if (componentSize > 0 && result.length == 2 * componentSize)
		{
			return encodeEcdsa(result, componentSize);
		}
		return result;
	}

	static byte[] encodeEcdsa(byte[] rs, int size)
	{
		// BigInteger.toByteArray gives the minimal signed form, dropping leading zeros and adding
		// a 00 when the top bit is set, as DER INTEGERs need.
		byte[] r = new BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, size)).toByteArray();
		byte[] s = new BigInteger(1, java.util.Arrays.copyOfRange(rs, size, 2 * size)).toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = 4 + r.length + s.length;
		out.write(0x30);
		// The content length covers two INTEGER headers plus r and s; above 127 it takes the form
		// 81 xx, e.g. two 66-byte components with their top bits set give 4 + 67 + 67 = 138,
		// written 81 8A.
		if (len > 127)
		{
			out.write(0x81);
		}
		out.write(len);
		out.write(0x02);
		out.write(r.length);
		out.write(r, 0, r.length);
		out.write(0x02);
		out.write(s.length);
		out.write(s, 0, s.length);
		return out.toByteArray();
	}

	/**
	 * Decrypts with PERFORM SECURITY OPERATION DECIPHER; the data are preceded by the padding
	 * indicator byte.
	 */
	protected byte[] decrypt(final byte[] data, final AbstractCardReader.PinPath pp, final int rsaKeyRef) throws CardException, ServiceException
	{
		setSecurityEnvironment(DECIPHER, -1, false, pp, rsaKeyRef);
		// Lc counts the padding indicator as well; that byte sits at cmd[offset], left 00 by the
		// array default, and the data follow it.
		int lc = data.length + 1;
		// Over 255 bytes the command uses extended length: cmd[4] stays 00, Lc fills cmd[5] and
		// cmd[6], and Le takes two bytes; 256 bytes of data give Lc 257 and a 266-byte command.
		boolean extended = lc > 255;
		byte[] cmd = new byte[(extended ? 7 : 5) + lc + (isLeRequired() ? (extended ? 2 : 1) : 0)];
		cmd[1] = 0x2A;
		cmd[2] = (byte) 0x80;
		cmd[3] = (byte) 0x86;
		int offset = 5;
		if (extended)
		{
			cmd[5] = (byte) (lc >> 8);
			cmd[6] = (byte) lc;
			offset = 7;
		}
		else
		{
			cmd[4] = (byte) lc;
		}
		System.arraycopy(data, 0, cmd, offset + 1, data.length);
		byte[] rsp = transmit(cmd);
		if (isOk(rsp))
		{
			return java.util.Arrays.copyOf(rsp, rsp.length - 2);
		}
		if (rsp[rsp.length - 2] == 0x61)
		{
			return getResponse(rsp[rsp.length - 1] & 0xFF);
		}
		throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], localizedText(13000024));
	}

	@Override
	public byte[] decrypt(final byte[] encodedChallenge) throws CardException, ServiceException
	{
		// This decrypt always uses the authentication key in DF.eSign, so a card without that
		// key's certificate is refused before any command.
		if (authKeyRef == null)
		{
			throw new ServiceException(getDescription() + " has no authentication key.");
		}
		selectESign();
		return decrypt(encodedChallenge, authPinPath, authKeyRef);
	}

	/**
	 * Checks the state of PIN.QES before it is changed; a blocked PIN has to be unblocked first.
	 */
	@Override
	public void startPaceAndChange(byte[] can) throws CardException, ServiceException
	{
		selectQes();
		int status = getPinStatus(qesPinParams);
		// 63 C0 (no tries left) and 69 83 (blocked) both stop the change with code 603, since the
		// PIN has to be unblocked first.
		if (status == 0x6983 || status == 0x63C0)
		{
			throw new ServiceException(603, localizedText(12000006));
		}
	}

	/**
	 * Selects DF.QES for the signatures that follow.
	 */
	@Override
	public void startPaceAndSign(byte[] can) throws CardException, ServiceException
	{
		selectQes();
	}

	/**
	 * Lets the user enter PIN.QES on the reader's pin pad.
	 */
	@Override
	public void pinSecureEntry() throws CardException, ServiceException
	{
		if (!(getConnection() instanceof CardEndpoint))
		{
			throw new ServiceException("The card reader has no pin pad.");
		}
		selectQes();
		// VERIFY for PIN.QES whose eight data bytes are an empty ISO 9564 format 2 PIN block, 0x20
		// then seven 0xFF (-1 as byte), passed as the template to the pin pad call.
		byte[] cmd = {0x00, 0x20, 0x00, qesPinParams.getPinId(), 0x08, 0x20, -1, -1, -1, -1, -1, -1, -1};
		checkPinResult(((CardEndpoint) getConnection()).verifyPinOnPad(cmd, 0, (byte) 0x02, getMinPinLength(), getMaxPinLength()));
	}

	@Override
	public void setQesPin(final byte[] oldPin, final byte[] newPin) throws ServiceException
	{
		changePin(qesPinParams.getPinId(), QES_AID, oldPin, newPin);
	}

	@Override
	public void setAutPin(final byte[] oldPin, final byte[] newPin) throws ServiceException
	{
		// 0x82 is the P2 that names the authentication PIN in DF.eSign.
		changePin((byte) 0x82, ESIGN_AID, oldPin, newPin);
	}

	private void changePin(byte pinId, byte[] aid, byte[] oldPin, byte[] newPin) throws ServiceException
	{
		// The new PIN must have 6 to 12 digits by default; too short yields code 1034, too long
		// 1035, before any command is sent.
		if (newPin.length < getMinNewPinLength() || newPin.length > getMaxNewPinLength())
		{
			throw new ServiceException(newPin.length < getMinNewPinLength() ? 1034 : 1035, "PIN length: " + getMinNewPinLength() + " to " + getMaxNewPinLength());
		}
		try
		{
			select(aid, HexEncoder.encode(aid));
			// CHANGE REFERENCE DATA (INS 24, P1 00) with old and new PIN in one data field, sent
			// as given without encoding.
			byte[] cmd = new byte[5 + oldPin.length + newPin.length];
			cmd[1] = 0x24;
			cmd[3] = pinId;
			cmd[4] = (byte) (oldPin.length + newPin.length);
			System.arraycopy(oldPin, 0, cmd, 5, oldPin.length);
			System.arraycopy(newPin, 0, cmd, 5 + oldPin.length, newPin.length);
			checkPinResult(transmit(cmd));
		}
		catch (CardException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	private void checkPinResult(byte[] rsp) throws CardException, ServiceException
	{
		if (isOk(rsp))
		{
			return;
		}
		// 63 Cx carries the remaining tries in x, so 63 C2 throws code 603 with 2 tries; any other
		// failure becomes a CardException.
		if (rsp[rsp.length - 2] == 0x63 && (rsp[rsp.length - 1] & 0xF0) == 0xC0)
		{
			int tries = rsp[rsp.length - 1] & 0x0F;
			throw new ServiceException(603, localizedText(13000017, "" + tries), tries);
		}
		throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], localizedText(13000012));
	}

	@Override
	public void unblockQesPin(byte[] puk, byte[] newPin) throws CardException, ServiceException
	{
		selectQes();
		unblockPin(qesPinParams, puk, newPin);
	}

	/**
	 * Unblocks a PIN with RESET RETRY COUNTER and sets the new PIN.
	 */
	protected void unblockPin(final AbstractCardReader.PinParams params, byte[] puk, byte[] newPin) throws CardException, ServiceException
	{
		// PUK and new PIN become PIN blocks when the parameters require it, so the lengths below
		// are taken after encoding.
		if (params.isEncodingRequired())
		{
			puk = encodePin(puk);
			newPin = encodePin(newPin);
		}
		byte[] cmd = new byte[5 + puk.length + newPin.length];
		// RESET RETRY COUNTER (INS 2C, P1 00): the PUK followed by the new PIN.
		cmd[1] = 0x2C;
		cmd[3] = params.getPinId();
		cmd[4] = (byte) (puk.length + newPin.length);
		System.arraycopy(puk, 0, cmd, 5, puk.length);
		System.arraycopy(newPin, 0, cmd, 5 + puk.length, newPin.length);
		checkPinResult(transmit(cmd));
	}

	/**
	 * Encodes a PIN as an ISO 9564 format 2 PIN block.
	 */
	protected byte[] encodePin(byte[] pin) throws ServiceException
	{
		return CardTransmitter.toPinBlock(pin);
	}

	@Override
	public boolean isPaceEstablished()
	{
		return false;
	}

	protected int getMinTransportPinLength()
	{
		return 5;
	}

	protected int getMaxTransportPinLength()
	{
		return 5;
	}

	protected int getMinNewPinLength()
	{
		return 6;
	}

	protected int getMaxNewPinLength()
	{
		return 12;
	}

	@Override
	public int getMinPinLength()
	{
		return getMinNewPinLength();
	}

	@Override
	public int getMaxPinLength()
	{
		return getMaxNewPinLength();
	}

	/**
	 * How many signatures one PIN entry allows.
	 */
	@Override
	public int getMaxLength()
	{
		// One signature per PIN entry, which remainingUses reports unchanged, so no count is kept
		// between signatures.
		return 1;
	}

	@Override
	public int remainingUses()
	{
		return getMaxLength();
	}

	@Override
	public boolean supportsPss()
	{
		return true;
	}

	@Override
	public String getHashAlgorithm()
	{
		return "SHA256";
	}

	@Override
	public void setKey(final CardKey key) throws CardException, ServiceException
	{
		// Only records the choice; the matching DF is selected when sign runs.
		this.key = key;
	}

	@Override
	public void reset() throws CardException, ServiceException
	{
		getConnection().reset();
	}
}
