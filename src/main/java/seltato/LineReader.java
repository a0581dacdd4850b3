package seltato;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for lines of text that come from clients: reading them from a stream, taking the MIME
 * type out of a Content-Type line, and cleaning them for logs and reports.
 */
public class LineReader {


	/** @see StreamCopier#readLine(InputStream) */
	public static String readLine(InputStream in) throws IOException {
		return StreamCopier.readLine(in);
	}

	/** @return the MIME type of a Content-Type value (without its parameters, lower case), or null for null */
	public static String getMimeType(String contentType) {
		if (contentType == null)
			return null;
		int semicolon = contentType.indexOf(';');
		return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase();
	}

	/** @return the text without control characters, at most 255 characters long; null stays null */
	public static String sanitize(String text) {
		if (text == null)
			return null;
		String clean = text.replaceAll("\\p{Cntrl}", "");
		return clean.length() > 255 ? clean.substring(0, 255) : clean;
	}
}
