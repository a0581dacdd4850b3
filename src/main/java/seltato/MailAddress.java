package seltato;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * A mail address with an optional display name, read from "Name &lt;a@b&gt;" or "a@b".
 */
public class MailAddress
{
	private final String name;

	private final String address;

	public MailAddress(String text)
	{
		String t = text.trim();
		int lt = t.lastIndexOf('<');
		int gt = t.lastIndexOf('>');
		if (lt >= 0 && gt > lt)
		{
			String n = t.substring(0, lt).trim();
			if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\""))
				n = n.substring(1, n.length() - 1);
			this.name = n.isEmpty() ? null : n;
			this.address = t.substring(lt + 1, gt).trim();
		}
		else
		{
			this.name = null;
			this.address = t;
		}
	}

	public MailAddress(String name, String address)
	{
		this.name = name;
		this.address = address.trim();
	}

	public String getAddress()
	{
		return address;
	}

	/**
	 * Returns the address for a mail header, the display name encoded as an RFC 2047 word where it
	 * is not plain ASCII.
	 */
	public String toEncodedString(String charset)
	{
		if (null == name)
			return address;
		boolean ascii = name.chars().allMatch(c -> c >= 0x20 && c < 0x7f && c != '"');
		String n = ascii ? '"' + name + '"'
				: "=?" + charset + "?B?" + Base64.getEncoder().encodeToString(name.getBytes(Charset.forName(charset))) + "?=";
		return n + " <" + address + '>';
	}

	@Override
	public String toString()
	{
		return address;
	}
}
