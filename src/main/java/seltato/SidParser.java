package seltato;

import java.text.ParseException;

/**
 * Formats the binary objectSid of Active Directory as a SID string such as S-1-5-21-1-2-3-1104.
 * Layout: revision (1 byte), number of sub-authorities (1 byte), identifier authority (6 bytes,
 * big-endian), sub-authorities (4 bytes each, little-endian).
 */
public class SidParser
{
	/**
	 * @param sid the binary SID
	 * @return the SID string
	 * @throws ParseException if the value is too short for the sub-authorities it announces
	 */
	public static String toSidString(byte[] sid) throws ParseException
	{
		if (sid == null || sid.length < 8)
		{
			throw new ParseException("A SID has at least 8 bytes, but " + (sid == null ? 0 : sid.length) + " were given.", 0);
		}
		int subAuthorities = sid[1] & 0xff;
		if (sid.length != 8 + 4 * subAuthorities)
		{
			throw new ParseException("A SID with " + subAuthorities + " sub-authorities has " + (8 + 4 * subAuthorities)
				+ " bytes, but " + sid.length + " were given.", 1);
		}
		long authority = 0;
		for (int i = 2; i < 8; i++)
		{
			authority = (authority << 8) | (sid[i] & 0xff);
		}
		StringBuilder sb = new StringBuilder("S-").append(sid[0] & 0xff).append('-').append(authority);
		for (int i = 0; i < subAuthorities; i++)
		{
			int offset = 8 + 4 * i;
			long value = (sid[offset] & 0xffL) | (sid[offset + 1] & 0xffL) << 8 | (sid[offset + 2] & 0xffL) << 16
				| (sid[offset + 3] & 0xffL) << 24;
			sb.append('-').append(value);
		}
		return sb.toString();
	}
}
