package seltato;

import java.text.ParseException;
import java.util.Map;

/**
 * The card's answer to one GENERAL AUTHENTICATE step of PACE: the data objects of its dynamic
 * authentication data template (7C).
 */
public class GeneralAuthResponse
{
	private final Map<Integer, byte[]> objects;

	/**
	 * @param step P2 of the command, the PACE step the answer belongs to
	 */
	public GeneralAuthResponse(byte[] dynamicAuthData, int step) throws ParseException
	{
		if (dynamicAuthData.length < 2 || dynamicAuthData[0] != 0x7C)
		{
			throw new ParseException("No dynamic authentication data in the answer to PACE step " + step, 0);
		}
		int start = (dynamicAuthData[1] & 0xFF) > 0x80 ? 2 + (dynamicAuthData[1] & 0x7F) : 2;
		objects = TlvBuilder.parse(dynamicAuthData, start, dynamicAuthData.length);
	}

	public byte[] getEncryptedNonce()
	{
		return objects.get(0x80);
	}

	/** The card's ephemeral public key of the mapping. */
	public byte[] getPublicKey()
	{
		return objects.get(0x82);
	}

	public byte[] getEphemeralKey()
	{
		return objects.get(0x84);
	}

	public byte[] getAuthToken()
	{
		return objects.get(0x86);
	}

	public byte[] getAuthRef()
	{
		return objects.get(0x87);
	}

	public byte[] getPrevAuthRef()
	{
		return objects.get(0x88);
	}
}
