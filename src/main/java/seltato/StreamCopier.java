package seltato;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies streams, optionally into a hash as well, and reads text lines from a stream.
 */
public final class StreamCopier {

	private StreamCopier() {
	}

	/**
	 * Copies exactly the given number of bytes.
	 * @throws EOFException if the input ends before
	 */
	public static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[8192];
		long left = length;
		while (left > 0) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (n < 0)
				throw new EOFException("The stream ended " + left + " bytes before the expected length " + length);
			out.write(buffer, 0, n);
			left -= n;
		}
	}

	/**
	 * Copies the input up to its end, hashing the bytes too; the output stays open.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, HashAlgorithm digest) throws IOException {
		return copy(in, out, Long.MAX_VALUE, false, digest);
	}

	/**
	 * Copies the input up to its end or up to the maximum number of bytes, hashing them too.
	 * @param closeOutput whether the output is closed afterwards
	 * @param digest the hash that gets the bytes, or null
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, long maxBytes, boolean closeOutput, HashAlgorithm digest) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		while (count < maxBytes) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - count));
			if (n < 0)
				break;
			out.write(buffer, 0, n);
			if (digest != null)
				digest.update(buffer, 0, n);
			count += n;
		}
		if (closeOutput)
			out.close();
		return count;
	}

	/**
	 * Reads one line of UTF-8 text ended by "\n" or "\r\n".
	 * @return the line without its end, or null at the end of the stream
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			line.write(b);
		if (b < 0 && line.size() == 0)
			return null;
		String text = line.toString(StandardCharsets.UTF_8);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}
}
