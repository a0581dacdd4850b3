package seltato;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A BER-TLV data object of card commands: a tag of one or two octets, the length and the
 * concatenated values.
 */
public class TlvBuilder
{
	private final int tag;
	private final byte[][] values;

	public TlvBuilder(int tag, byte[]... values)
	{
		this.tag = tag;
		this.values = values;
	}

	public byte[] encode()
	{
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] v : values)
		{
			value.write(v, 0, v.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF)
		{
			out.write(tag >> 8);
		}
		out.write(tag);
		int length = value.size();
		if (length > 0xFF)
		{
			out.write(0x82);
			out.write(length >> 8);
		}
		else if (length > 0x7F)
		{
			out.write(0x81);
		}
		out.write(length);
		out.write(value.toByteArray(), 0, length);
		return out.toByteArray();
	}

	/**
	 * Reads the data objects with one-octet tags between from and to, each value under its tag.
	 */
	public static Map<Integer, byte[]> parse(byte[] data, int from, int to)
	{
		Map<Integer, byte[]> objects = new HashMap<>();
		for (int i = from; i + 1 < to;)
		{
			int length = data[i + 1] & 0xFF;
			int start = i + 2;
			if (length > 0x80)
			{
				int n = length & 0x7F;
				length = 0;
				for (int k = 0; k < n; k++)
				{
					length = length << 8 | (data[start++] & 0xFF);
				}
			}
			objects.put(data[i] & 0xFF, Arrays.copyOfRange(data, start, start + length));
			i = start + length;
		}
		return objects;
	}
}
