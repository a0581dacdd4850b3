package seltato;

import java.math.BigInteger;

/**
 * Base of the card drivers. Holds the description of where a card's PIN lives and how it is
 * sent, and sends the driver's commands to the card in the reader, through secure messaging once
 * a secure channel is set up.
 */
public abstract class AbstractCardReader extends CardTransmitter
{
	/**
	 * Options of a signature computation, handed on to the security environment.
	 */
	public static class Options
	{
	}

	/**
	 * The access conditions of the signature key, known once finishInit has run.
	 */
	protected CardAccess accessChecker;

	private final byte signaturePinId;
	private SecureMessaging secureMessaging;

	/**
	 * @param card the card in its reader
	 * @param signaturePinId the id of the PIN that guards the signature key
	 * @param signatureKeyId the id of the signature key, which the driver's own commands name
	 * @param extendedLength if the card takes extended lengths, which the driver's own commands use
	 */
	protected AbstractCardReader(CardHandle card, byte signaturePinId, byte signatureKeyId, boolean extendedLength)
	{
		super(card);
		this.signaturePinId = signaturePinId;
	}

	public CardHandle getCard()
	{
		return (CardHandle) getCardReader();
	}

	/**
	 * Sets the secure messaging of all further commands; null sends them in plain form.
	 */
	protected void setSecureMessaging(SecureMessaging secureMessaging)
	{
		this.secureMessaging = secureMessaging;
	}

	@Override
	public byte[] transmit(byte[] command) throws ServiceException
	{
		try
		{
			return transmitApdu(command);
		}
		catch (CardException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	@Override
	protected byte[] transmitApdu(byte[] apdu) throws CardException, ServiceException
	{
		if (secureMessaging == null)
		{
			return super.transmitApdu(apdu);
		}
		return secureMessaging.unwrap(super.transmitApdu(secureMessaging.wrap(apdu)));
	}

	/**
	 * Selects the card's base application (the master file).
	 */
	protected void selectApplet() throws CardException, ServiceException
	{
		selectMasterFile();
	}

	/**
	 * Ends the initialisation once the application is selected: the signature key's access
	 * conditions become known.
	 */
	protected void finishInit() throws CardException, ServiceException
	{
		accessChecker = new CardAccess(signaturePinId);
	}

	/**
	 * Signs with the key of the application that selectAid selects: MSE SET for a digital
	 * signature with the key reference (-1 for the card's default key), then PSO COMPUTE DIGITAL
	 * SIGNATURE over the input as given.
	 */
	protected byte[] computeSignatureWithKeyRef(byte[] in, int keyRef, boolean rsaPSS, Options opts, int saltLength, boolean isDigest) throws CardException, ServiceException
	{
		selectAid();
		setSecurityEnvironment(0xB6, 0, true, opts, keyRef);
		byte[] command = in.length > 0xFF
				? SecureMessaging.concat(new byte[] {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, 0, (byte) (in.length >> 8), (byte) in.length}, in, new byte[] {0, 0})
				: SecureMessaging.concat(new byte[] {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) in.length}, in, new byte[] {0});
		byte[] rsp = transmitApdu(command);
		if (rsp[rsp.length - 2] != (byte) 0x90 || rsp[rsp.length - 1] != 0x00)
		{
			throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], "Computing the signature failed");
		}
		return java.util.Arrays.copyOf(rsp, rsp.length - 2);
	}

	/**
	 * Opens a secure channel with AES keys, the send sequence counter at zero.
	 */
	public void openChannel(byte[] keyEnc, byte[] keyMac) throws CardException, ServiceException
	{
		try
		{
			setSecureMessaging(new SecureMessaging(false, new CryptoKey(keyEnc), new CryptoKey(keyEnc), new CryptoKey(keyMac), null, BigInteger.ZERO));
		}
		catch (CipherKeyException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public void closeChannel()
	{
		setSecureMessaging(null);
	}

	public void openSession(byte[] keyEnc, byte[] keyMac) throws CardException, ServiceException
	{
		openChannel(keyEnc, keyMac);
	}

	public void closeSession()
	{
		closeChannel();
	}

	/**
	 * The send sequence counter of the secure channel, 0 without one.
	 */
	public int getMessageInfo()
	{
		return secureMessaging == null ? 0 : secureMessaging.getCounter().intValue();
	}

	/** PACE keeps 128 bits of each derived key. */
	public int getEncryptionKeyLength()
	{
		return 128;
	}

	public int getMacKeyLength()
	{
		return 128;
	}

	/** The data of one short READ BINARY. */
	public int getOptimumPacketSize()
	{
		return 0xE7;
	}

	public boolean isPersistent()
	{
		return secureMessaging != null && secureMessaging.isPersistent();
	}

	protected abstract void initialize() throws CardException, ServiceException;

	/** Selects the application that holds the signature key. */
	protected abstract void selectAid() throws ServiceException, CardException;

	protected abstract void setSecurityEnvironment(int algReference, int reserved, boolean sign, Options opts, int refKeyList) throws CardException, ServiceException;

	protected abstract byte[] computeSignature(byte[] in, byte[] oid4Hash, boolean rsaPSS, Options opts, int saltLength, boolean isDigest) throws CardException, ServiceException;

	public abstract byte[] signData(byte[] in, byte[] oid4Hash, HashAlgorithm hashAlgo, boolean rsaPSS, byte[] keyId) throws ServiceException;

	public abstract byte[] decrypt(byte[] data) throws ServiceException;

	public abstract byte[] encrypt(byte[] clearText) throws ServiceException;

	public abstract byte[] getAuthCert();

	public abstract boolean hasAuthCert();

	public abstract void importKey(byte[] keyBin) throws ServiceException;

	public abstract void importCert(byte[] cert) throws ServiceException;

	public abstract void setTerminalKey(byte[] terminalKey, byte[] iv) throws ServiceException;

	public abstract void setKeys(byte[] encKey, byte[] macKey) throws ServiceException;

	public abstract void updateKeys(byte[] oldPin, byte[] newPin) throws ServiceException;

	public abstract boolean isOpen();

	public abstract void open() throws CardException, ServiceException;

	public abstract void close() throws ServiceException;

	public abstract void unlock() throws ServiceException;

	public abstract void changePin(byte[] oldPin, byte[] newPin) throws ServiceException;

	public abstract void setNewPin() throws ServiceException;

	public abstract void unblockPin(byte[] newPin, byte[] puk) throws ServiceException;

	public abstract void resetPin() throws ServiceException;

	public abstract boolean canUnblock();

	public abstract boolean canChangeSecure();

	public abstract boolean isPinSetup();

	public abstract String getPinName();

	public abstract String getCardName();

	public abstract int minPinLength();

	public abstract int maxPinLength();

	public abstract int minSecretLength();

	public abstract int maxSecretLength();

	public abstract int getMinSize();

	public abstract int getMaxSize();

	public abstract int getMinLimit();

	public abstract int getMaxLimit();

	public abstract boolean isStandalone();

	public abstract boolean usesComfortTunnel();

	protected abstract boolean usesSecureChannel();

	protected abstract boolean requiresPin();

	/**
	 * The application (DF) that holds a PIN, given by its AID.
	 */
	public static class PinPath
	{
		private final byte[] aid;

		public PinPath(byte[] aid)
		{
			this.aid = aid;
		}

		public byte[] getAid()
		{
			return aid;
		}
	}

	/**
	 * A PIN of the card: its id in VERIFY, its application and the format it is sent in.
	 */
	public static class PinParams
	{
		private final byte pinId;
		private final PinPath path;
		private final boolean encodingRequired;
		private final int paddedLength;
		private final byte padByte;

		/**
		 * @param paddedLength the length the PIN is padded to with padByte, 0 for none
		 */
		public PinParams(byte pinId, PinPath path, boolean encodingRequired, int paddedLength, byte padByte)
		{
			this.pinId = pinId;
			this.path = path;
			this.encodingRequired = encodingRequired;
			this.paddedLength = paddedLength;
			this.padByte = padByte;
		}

		public byte getPinId()
		{
			return pinId;
		}

		public PinPath getPath()
		{
			return path;
		}

		public boolean isEncodingRequired()
		{
			return encodingRequired;
		}

		public boolean isPadded()
		{
			return paddedLength > 0;
		}

		public int getPaddedLength()
		{
			return paddedLength;
		}

		public byte getPadByte()
		{
			return padByte;
		}
	}
}
