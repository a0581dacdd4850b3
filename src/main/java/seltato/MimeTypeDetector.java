package seltato;

import java.nio.charset.StandardCharsets;

/** The MIME type of an image from its first bytes: PNG, JPEG, GIF, ICO, WebP or SVG. */
public final class MimeTypeDetector {

	private MimeTypeDetector() {
	}

	/** The MIME type, or application/octet-stream for none of these (and for no bytes). */
	public static String detect(byte[] data) {
		if (data == null || data.length < 4)
			return "application/octet-stream";
		int b0 = data[0] & 0xff, b1 = data[1] & 0xff, b2 = data[2] & 0xff, b3 = data[3] & 0xff;
		if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
			return "image/png";
		if (b0 == 0xff && b1 == 0xd8)
			return "image/jpeg";
		if (b0 == 'G' && b1 == 'I' && b2 == 'F')
			return "image/gif";
		if (b0 == 0 && b1 == 0 && b2 == 1 && b3 == 0)
			return "image/x-icon";
		if (data.length >= 12 && b0 == 'R' && b1 == 'I' && b2 == 'F' && b3 == 'F' && data[8] == 'W' && data[9] == 'E')
			return "image/webp";
		String head = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8);
		if (head.contains("<svg"))
			return "image/svg+xml";
		return "application/octet-stream";
	}
}
