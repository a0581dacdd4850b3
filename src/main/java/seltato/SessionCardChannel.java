package seltato;

/**
 * Adapts a CardSession to CardChannel; exceptions from the session are logged and rethrown as
 * CardChannelException holding only their toString text.
 */
public class SessionCardChannel implements CardChannel
{

	private CardSession session;

	public SessionCardChannel(CardSession cs)
	{
		session = cs;
	}

	@Override
	public CertificateParser[] getAppletInfos()
	{
		return session.getAppletInfos();
	}

	@Override
	public byte[] transceive(byte[] hashValue, HashAlgorithm hash,
			boolean flag)
			throws CardChannelException
	{
		// The session receives both the raw hash and its DigestInfo encoding for the chosen
		// algorithm.
		try
		{
			// encode the hash value as digest info structure
			return session.sign(hashValue, DigestInfoEncoder.encode(hashValue, hash), hash, flag);
		}
		catch (Exception e)
		{
			Log.error(e);
			throw new CardChannelException(e.toString());
		}
	}

	@Override
	public boolean isAvailable() throws CardChannelException
	{
		try
		{
			return session.isAvailable();
		}
		catch (Exception e)
		{
			Log.error(e);
			throw new CardChannelException(e.toString());
		}
	}

}
