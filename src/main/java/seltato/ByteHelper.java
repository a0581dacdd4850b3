package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Recognises the kind of signature data by its first bytes.
 */
public final class ByteHelper {

	private ByteHelper() {
	}

	/**
	 * True for XML data whose text (after an optional byte-order mark and leading white space)
	 * starts with '<' and that holds an XML-DSig Signature element. The second argument (an
	 * encoding hint) is not used: the data is read as UTF-8.
	 */
	public static boolean isXades(byte[] data, Object unused) {
		if (data == null || data.length == 0) {
			return false;
		}
		String text = new String(data, StandardCharsets.UTF_8);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		text = text.trim();
		return text.startsWith("<") && text.contains("http://www.w3.org/2000/09/xmldsig#") && text.contains("Signature");
	}
}
