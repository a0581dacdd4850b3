package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Base64 coding (RFC 4648). The decoders take the standard and the URL-safe alphabet, with or
 * without padding, and ignore white space; they throw IllegalArgumentException on other input.
 */
public final class Base64Codec {

	private Base64Codec() {
	}

	/** @return the bytes as standard Base64 with padding; null gives null */
	public static String encode(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/** @return the UTF-8 bytes of the text as standard Base64; null gives null */
	public static String encode(String text) {
		return text == null ? null : encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param lineBreaks whether the text is cut into MIME lines of 76 characters
	 * @return the ASCII bytes of the Base64 text
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return encode(data, lineBreaks, false);
	}

	/**
	 * @param lineBreaks whether the text is cut into MIME lines of 76 characters
	 * @param urlSafe whether the URL-safe alphabet is used, without padding
	 * @return the ASCII bytes of the Base64 text; null gives null
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks, boolean urlSafe) {
		if (data == null)
			return null;
		if (urlSafe)
			return Base64.getUrlEncoder().withoutPadding().encode(data);
		return lineBreaks ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
	}

	/** @return the decoded bytes; null gives null */
	public static byte[] decode(String text) {
		if (text == null)
			return null;
		return Base64.getDecoder().decode(addPadding(urlSafeToStandard(text.replaceAll("\\s", ""))));
	}

	/** @return the bytes decoded from Base64 text in ASCII bytes; null gives null */
	public static byte[] decode(byte[] text) {
		return text == null ? null : decode(new String(text, StandardCharsets.US_ASCII));
	}

	/**
	 * @param lineBreaks whether the text has line breaks (they are ignored either way)
	 */
	public static byte[] decode(String text, boolean lineBreaks) {
		return decode(text);
	}

	public static byte[] decode(byte[] text, boolean lineBreaks) {
		return decode(text);
	}

	public static byte[] decodeBytes(String text) {
		return decode(text);
	}

	public static byte[] decodePadded(String text) {
		return decode(text);
	}

	/** @return the decoded bytes as UTF-8 text; null gives null */
	public static String decodeToString(String text) {
		byte[] data = decode(text);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** @return the text with the '=' padding that makes its length a multiple of 4 */
	public static String addPadding(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() % 4 != 0)
			sb.append('=');
		return sb.toString();
	}

	/** @return the text with the padding removed */
	public static String toUnpaddedString(String text) {
		return StringUtils.removeTrailing(text, "=");
	}

	/** @return the text with the URL-safe characters '-' and '_' turned into '+' and '/' */
	public static String urlSafeToStandard(String text) {
		return text == null ? null : text.replace('-', '+').replace('_', '/');
	}

	/** @return the Base64 text of the value in the URL-safe alphabet without padding */
	public static String toBase64Url(Object value) {
		return value == null ? null : StringUtils.toUrlSafe(value.toString());
	}

	/** @return the URL-safe Base64 text in the standard alphabet with padding */
	public static String parseBase64Url(String text) {
		return addPadding(urlSafeToStandard(text));
	}

	/** @return the image as PNG in standard Base64 */
	public static String encodeImage(BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return encode(png.toByteArray());
	}
}
