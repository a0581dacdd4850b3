package seltato;

/**
 * Base of the card drivers. Holds the description of where a card's PIN lives and how it is
 * sent.
 */
public abstract class AbstractCardReader
{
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
