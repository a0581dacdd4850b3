/*
 * Sends an APDU through a CardReader and returns the card's response trimmed to its reported
 * length; setReader has to be called before transceive, or the reader field is null.
 */
package seltato;

public class ResponseReader implements ApduTransceiver
{

	private CardReader reader;

	public ResponseReader()
	{
	}

	public void setReader(CardReader reader)
	{
		this.reader = reader;
	}

	@Override
	public byte[] transceive(byte[] request, byte fastpace)
			throws ServiceException
	{
		// Fixed receive buffer; a response longer than this is rejected, not truncated.
		final int MAX_RESPONSE_LENGTH = 5000;

		byte[] buffer = new byte[MAX_RESPONSE_LENGTH];
		int length = reader.transmit(
				fastpace, (byte) 2, request.length,
				request, MAX_RESPONSE_LENGTH, buffer);
		// The returned length is passed to the result check before it is used as a size.
		CardReader.checkResult(length);
		if (length > MAX_RESPONSE_LENGTH)
		{
			throw new ServiceException(
				"The card returned " + length + 
				" bytes, but the buffer only has " +
				MAX_RESPONSE_LENGTH + " bytes");
		}

		// Copy only the reported bytes, so a 12-byte answer yields a 12-byte array rather than the
		// 5000-byte buffer.
		byte[] response = new byte[length];
		System.arraycopy(buffer, 0, response, 0, length);
		return response;
	}

}
