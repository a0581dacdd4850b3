package seltato;

import java.text.ParseException;

/**
 * Formats the binary objectGUID of Active Directory as a GUID string. The first three groups are
 * stored little-endian, the last two in byte order.
 */
public class GuidParser
{
	private static final int[] BYTE_ORDER = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};

	/**
	 * @param guid the 16 bytes of the GUID
	 * @return the GUID in the form xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx (lower case)
	 * @throws ParseException if the value does not hold 16 bytes
	 */
	public static String toGuidString(byte[] guid) throws ParseException
	{
		if (guid == null || guid.length != 16)
		{
			throw new ParseException("A GUID has 16 bytes, but " + (guid == null ? 0 : guid.length) + " were given.", 0);
		}
		StringBuilder sb = new StringBuilder(36);
		for (int index : BYTE_ORDER)
		{
			if (index < 0)
			{
				sb.append('-');
			}
			else
			{
				sb.append(String.format("%02x", guid[index] & 0xff));
			}
		}
		return sb.toString();
	}
}
