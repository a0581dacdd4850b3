package seltato;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Base64;

/**
 * Static helpers for arrays: null-safe tests, byte array conversions (big-endian numbers,
 * padding) and searching.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotEmpty(Object[] array) {
		return !isEmpty(array);
	}

	/** @return the length of the array, 0 for null */
	public static int length(byte[] array) {
		return array == null ? 0 : array.length;
	}

	/** @return the elements of an array of any type joined by ',' */
	public static String join(Object array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Array.getLength(array); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(Array.get(array, i));
		}
		return sb.toString();
	}

	/**
	 * @param signed whether the bytes compare as signed values (else unsigned)
	 * @return the lexicographic order of the arrays, a shorter prefix first
	 */
	public static int compare(byte[] a, byte[] b, boolean signed) {
		return signed ? Arrays.compare(a, b) : Arrays.compareUnsigned(a, b);
	}

	/** @return the first position of the pattern in the data, or -1 */
	public static int indexOf(byte[] pattern, byte[] data) {
		if (pattern == null || data == null)
			return -1;
		outer: for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** @return the 8 bytes of the number, big-endian */
	public static byte[] toBytes(long value) {
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) value;
			value >>>= 8;
		}
		return result;
	}

	/** @return the unsigned big-endian number of the bytes */
	public static long toLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes)
			value = (value << 8) | (b & 0xff);
		return value;
	}

	public static int toInt(byte[] bytes) {
		return (int) toLong(bytes);
	}

	/** @return the bytes with zero bytes in front up to the length */
	public static byte[] padLeft(byte[] bytes, int length) {
		if (bytes.length >= length)
			return bytes;
		byte[] result = new byte[length];
		System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
		return result;
	}

	/**
	 * @return the unsigned number of the bytes in exactly the length: zero bytes added in front or
	 *         leading zero bytes removed
	 * @throws IllegalArgumentException if the number does not fit into the length
	 */
	public static byte[] toLength(byte[] bytes, int length) {
		int start = 0;
		while (bytes.length - start > length) {
			if (bytes[start] != 0)
				throw new IllegalArgumentException("The number has more than " + length + " bytes");
			start++;
		}
		return padLeft(Arrays.copyOfRange(bytes, start, bytes.length), length);
	}

	/** @return the unsigned number's bytes without leading zero bytes, in URL-safe Base64 without padding (JWK) */
	public static String encodeBase64Url(byte[] bytes) {
		int start = 0;
		while (start < bytes.length - 1 && bytes[start] == 0)
			start++;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(bytes, start, bytes.length));
	}

	/**
	 * @return the numbers of the texts, null for null
	 * @throws NumberFormatException if a text is not a whole number
	 */
	public static Long[] toLongArray(String[] texts) {
		if (texts == null)
			return null;
		Long[] result = new Long[texts.length];
		for (int i = 0; i < texts.length; i++)
			result[i] = Long.valueOf(texts[i].trim());
		return result;
	}
}
