/*
 * Computes a block-cipher CMAC under the key: subkeys k1 and k2 come from doubling the encryption
 * of a zero block, and the final tag is cut to the requested length.
 */
package seltato;

import java.util.Arrays;

/**
 * The CMAC (NIST SP 800-38B) of a secure channel's MAC key, cut to the length the channel uses.
 */
public class SingleDesMac
{
	private final CipherKey key;

	public SingleDesMac(CipherKey key)
	{
		this.key = key;
	}

	public byte[] computeMac(byte[] data, int length)
	{
		int size = key.getBlockSize();
		byte[] k1 = doubled(key.encrypt(new byte[size]));
		byte[] k2 = doubled(k1);
		// There is always at least one block. With block size 8 and 10 data bytes, there are 2
		// blocks: the last holds bytes 8 and 9, then 0x80 at index 2, then zeros, and is masked
		// with k2. Empty data gives one padded block.
		int blocks = Math.max(1, (data.length + size - 1) / size);
		boolean complete = data.length > 0 && data.length % size == 0;
		byte[] last = Arrays.copyOfRange(data, (blocks - 1) * size, blocks * size);
		if (!complete)
		{
			last[data.length - (blocks - 1) * size] = (byte) 0x80;
		}
		byte[] mac = new byte[size];
		for (int b = 0; b < blocks; b++)
		{
			byte[] block = b == blocks - 1 ? last : Arrays.copyOfRange(data, b * size, (b + 1) * size);
			byte[] sub = b == blocks - 1 ? (complete ? k1 : k2) : new byte[size];
			for (int i = 0; i < size; i++)
			{
				mac[i] ^= block[i] ^ sub[i];
			}
			mac = key.encrypt(mac);
		}
		return Arrays.copyOf(mac, length);
	}

	private static byte[] doubled(byte[] in)
	{
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++)
		{
			out[i] = (byte) (in[i] << 1 | (i + 1 < in.length ? (in[i + 1] & 0xFF) >> 7 : 0));
		}
		if (in[0] < 0)
		{
			// The reduction constant depends on the block size: 0x87 for 16-byte blocks, 0x1B for
			// any other size.
			out[in.length - 1] ^= in.length == 16 ? 0x87 : 0x1B;
		}
		return out;
	}
}
