package seltato;

/**
 * Hex coding of bytes: two upper-case hex digits per byte.
 */
public final class HexEncoder {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexEncoder() {
	}

	/** @return the bytes as hex digits; null gives null */
	public static String encode(byte[] data) {
		return data == null ? null : toHexString(data, (char) 0);
	}

	/** @return the bytes as hex digits; null gives "null" */
	public static String encodeAll(byte[] data) {
		return String.valueOf(encode(data));
	}

	public static String toHex(byte[] data) {
		return encode(data);
	}

	public static String toHex(byte b) {
		return new String(new char[] { DIGITS[(b >> 4) & 0xf], DIGITS[b & 0xf] });
	}

	public static String toHexString(byte[] data) {
		return encode(data);
	}

	/**
	 * @param separator the character between two bytes, 0 for none
	 * @return the bytes as hex digits; null gives null
	 */
	public static String toHexString(byte[] data, char separator) {
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0 && separator != 0)
				sb.append(separator);
			sb.append(DIGITS[(data[i] >> 4) & 0xf]).append(DIGITS[data[i] & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * @param hex hex digits of either case; white space is ignored
	 * @return the bytes; null gives null
	 * @throws IllegalArgumentException if the text is not an even number of hex digits
	 */
	public static byte[] decode(String hex) {
		if (hex == null)
			return null;
		String digits = hex.replaceAll("\\s", "");
		if (digits.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("Not a hex digit in " + hex);
			result[i] = (byte) (high << 4 | low);
		}
		return result;
	}
}
