/*
 * Models one MIME part as a Swing tree node that keeps its raw header lines and its decoded
 * content. Parts come either from the constructor, given a content kind index and bytes, or from
 * parse, which splits header from body, recurses into multipart bodies as MimeMultipart children
 * and decodes leaf bodies by their transfer encoding. Header accessors find lines by
 * case-insensitive name; getHeaderBytes and getBodyBytes serialize the part again, with encode
 * reapplying the stored encoding. The encoding index is shared by ENCODINGS, encode and decode.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One part of a MIME message: its header lines and its decoded content. A multipart's parts are the
 * children of its tree node.
 */
public class MimeBodyPart extends DefaultMutableTreeNode
{
	/** Content kinds: index into this table gives the MIME type. */
	static final String[] CONTENT_TYPES = {
			"text/plain", "text/html", "text/xml", "image/png", "application/octet-stream", "image/jpeg",
			"image/gif", "application/zip", "application/xml", "application/json", "text/csv",
			"application/pkcs7-signature", "application/pkcs7-mime", "application/pdf" };

	/** Transfer encodings: 0 none, 1 quoted-printable, 2 base64. */
	static final String[] ENCODINGS = { "8bit", "quoted-printable", "base64" };

	/**
	 * Each entry is one whole "Name: value" line with folded continuations already joined; the
	 * list order is the output order.
	 */
	protected final List<String> headerLines = new ArrayList<>();

	/**
	 * Decoded bytes; encode turns them back into their transfer form only when the part is
	 * written.
	 */
	private byte[] content;

	/**
	 * Index into ENCODINGS, used by both encode and decode.
	 */
	private int encoding;

	public MimeBodyPart(MimeBodyPart parent, int contentKind, byte[] content, int encoding, String fileName)
	{
		setParent(parent);
		this.content = content;
		this.encoding = encoding;
		// An out-of-range kind falls back to index 4, application/octet-stream; kind 0 with file
		// name "a.txt" gives "text/plain; charset=utf-8; name="a.txt"".
		String type = contentKind >= 0 && contentKind < CONTENT_TYPES.length ? CONTENT_TYPES[contentKind] : CONTENT_TYPES[4];
		if (type.startsWith("text/"))
			type += "; charset=utf-8";
		if (null != fileName)
			type += "; name=\"" + fileName + '"';
		setHeader("Content-Type", type);
		// The encoding index is not range-checked; a value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		setHeader("Content-Transfer-Encoding", ENCODINGS[encoding]);
		if (null != fileName)
			setFileName(fileName);
	}

	/** A part read by {@link #parse}: header lines as given. */
	protected MimeBodyPart(List<String> headerLines)
	{
		this.headerLines.addAll(headerLines);
	}

	/**
	 * Reads a MIME message or part: header lines up to the first empty line, then the body, split
	 * into parts for a multipart content type.
	 */
	public static MimeBodyPart parse(MimeBodyPart parent, byte[] data) throws IOException
	{
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and getBytes
		// with the same charset restores the bytes unchanged.
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int end = 0;
		List<String> lines = new ArrayList<>();
		while (true)
		{
			int nl = text.indexOf('\n', end);
			// Input that never reaches an empty line, such as headers with no blank line after
			// them, is rejected.
			if (nl < 0)
				throw new IOException("MIME header without end");
			// Header lines are re-read as UTF-8 so non-ASCII header text comes out as characters.
			String line = new String(text.substring(end, nl).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			end = nl + 1;
			if (line.isEmpty())
				break;
			// A line starting with space or tab continues the previous header and is joined with
			// one space; with no previous line it is kept as a line of its own.
			if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty())
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + ' ' + line.trim());
			else
				lines.add(line);
		}
		String body = text.substring(end);
		MimeBodyPart part;
		String type = headerValue(lines, "Content-Type");
		if (null != type && type.toLowerCase(Locale.ROOT).startsWith("multipart/"))
		{
			String boundary = parameter(type, "boundary");
			if (null == boundary)
				throw new IOException("Multipart without boundary");
			MimeMultipart multipart = new MimeMultipart(boundary, lines);
			String delimiter = "--" + boundary;
			// The first delimiter must open the body or follow a newline; if it is missing,
			// indexOf gives -1, so pos is 0 and the next check throws.
			int pos = body.startsWith(delimiter) ? 0 : body.indexOf("\n" + delimiter) + 1;
			if (pos == 0 && !body.startsWith(delimiter))
				throw new IOException("Multipart without parts");
			// Each pass reads one part and stops once the delimiter at pos is the closing one.
			// Example body "--b\r\nX: y\r\n\r\nhi\r\n--b--": start is 5, next is the newline after
			// "hi\r", the part is "X: y\r\n\r\nhi", and pos then lands on "--b--".
			while (!body.startsWith(delimiter + "--", pos))
			{
				int start = body.indexOf('\n', pos) + 1;
				// start is 0 only when no newline follows the delimiter. Searching from start - 1
				// lets the newline that ends the delimiter line also precede the next delimiter,
				// so an empty part is found.
				int next = start == 0 ? -1 : body.indexOf("\n" + delimiter, start - 1);
				if (next < 0)
					throw new IOException("Multipart without closing boundary");
				// The CRLF before a delimiter belongs to the boundary, so a trailing CR is cut
				// from the part.
				int partEnd = next > start && body.charAt(next - 1) == '\r' ? next - 1 : next;
				multipart.addPart(parse(multipart, body.substring(start, Math.max(start, partEnd)).getBytes(StandardCharsets.ISO_8859_1)));
				pos = next + 1;
			}
			part = multipart;
		}
		else
		{
			part = new MimeBodyPart(lines);
			String cte = headerValue(lines, "Content-Transfer-Encoding");
			// Unknown names such as "7bit" or "binary" give index -1, clamped to 0, so the body is
			// kept undecoded.
			part.encoding = null == cte ? 0 : Math.max(0, java.util.Arrays.asList(ENCODINGS).indexOf(cte.trim().toLowerCase(Locale.ROOT)));
			part.content = decode(body.getBytes(StandardCharsets.ISO_8859_1), part.encoding);
		}
		part.setParent(parent);
		return part;
	}

	public String getHeader(String name)
	{
		return headerValue(headerLines, name);
	}

	public void setHeader(String name, String value)
	{
		// Replaces the first line with that name in place, keeping its position, and appends only
		// when none exists; later duplicates are left as they are.
		String line = name + ": " + value;
		for (int i = 0; i < headerLines.size(); i++)
		{
			if (isHeader(headerLines.get(i), name))
			{
				headerLines.set(i, line);
				return;
			}
		}
		headerLines.add(line);
	}

	/** Sets a whole header line such as "Content-Disposition: form-data". */
	public void setHeaderLine(byte[] line)
	{
		String s = new String(line, StandardCharsets.UTF_8);
		int colon = s.indexOf(':');
		// The line must contain a colon; with none, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		setHeader(s.substring(0, colon).trim(), s.substring(colon + 1).trim());
	}

	public String getSubject()
	{
		return getHeader("Subject");
	}

	/** Sets the subject, as an RFC 2047 encoded word where encode is set and it is not plain ASCII. */
	public void setSubject(String subject, boolean encode)
	{
		// Only characters 0x20 to 0x7E count as plain, so a tab or "ü" makes an encoded word when
		// encode is set.
		boolean ascii = subject.chars().allMatch(c -> c >= 0x20 && c < 0x7f);
		setHeader("Subject", !encode || ascii ? subject
				: "=?utf-8?B?" + Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.UTF_8)) + "?=");
	}

	/** The MIME type in lower case, without parameters. */
	public String getContentType()
	{
		String type = getHeader("Content-Type");
		if (null == type)
			return "text/plain";
		int semi = type.indexOf(';');
		// "Text/HTML; charset=x" becomes "text/html".
		return (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
	}

	/** The index of the content type in the content kind table, or -1. */
	public int getContentKind()
	{
		// Parameters are removed first, so "application/pdf; name=x" still gives 13.
		return java.util.Arrays.asList(CONTENT_TYPES).indexOf(getContentType());
	}

	public String getFileName()
	{
		String disposition = getHeader("Content-Disposition");
		// The Content-Disposition filename wins; the Content-Type name parameter is the fallback.
		String name = null == disposition ? null : parameter(disposition, "filename");
		if (null == name && null != getHeader("Content-Type"))
			name = parameter(getHeader("Content-Type"), "name");
		return name;
	}

	public void setFileName(String fileName)
	{
		setHeader("Content-Disposition", "attachment; filename=\"" + fileName + '"');
	}

	/** The decoded content. */
	public byte[] getContent()
	{
		return content;
	}

	/** Replaces in the To and Cc headers each address that is a key with its value. */
	public void redirectRecipients(Map<String, String> redirects)
	{
		for (int i = 0; i < headerLines.size(); i++)
		{
			String line = headerLines.get(i);
			if (isHeader(line, "To") || isHeader(line, "Cc"))
			{
				for (Map.Entry<String, String> redirect : redirects.entrySet())
				{
					line = line.replaceAll("(?i)(?<![\\w.+-])" + java.util.regex.Pattern.quote(redirect.getKey()) + "(?![\\w.-])",
							java.util.regex.Matcher.quoteReplacement(redirect.getValue()));
				}
				headerLines.set(i, line);
			}
		}
	}

	/** The header lines, each ended by CRLF, and the empty line that ends the header. */
	public byte[] getHeaderBytes()
	{
		StringBuilder sb = new StringBuilder();
		for (String line : headerLines)
			sb.append(line).append("\r\n");
		sb.append("\r\n");
		// Header text is written as UTF-8, matching how parse re-reads header lines.
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The content in its transfer encoding. */
	public byte[] getBodyBytes() throws IOException
	{
		return encode(content, encoding);
	}

	static byte[] encode(byte[] data, int encoding)
	{
		if (null == data)
			return new byte[0];
		if (encoding == 2)
			return Base64.getMimeEncoder(76, new byte[] { '\r', '\n' }).encode(data);
		if (encoding != 1)
			return data;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int column = 0;
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i] & 0xff;
			// A CRLF pair passes through as a hard line break and restarts the column; a lone CR
			// or LF falls through and is written as =0D or =0A.
			if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n')
			{
				out.write('\r');
				out.write('\n');
				i++;
				column = 0;
				continue;
			}
			// Printable bytes other than '=' stay literal; a space or tab stays literal only when
			// another byte follows that is not CR, so trailing whitespace is escaped. Byte 0xE4
			// becomes "=E4".
			boolean plain = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && i + 1 < data.length && data[i + 1] != '\r');
			String s = plain ? String.valueOf((char) b) : String.format("=%02X", b);
			// A soft break "=\r\n" goes before any token that would push the line past 75
			// characters, keeping each line within 76 with its '='.
			if (column + s.length() > 75)
			{
				out.writeBytes("=\r\n".getBytes(StandardCharsets.US_ASCII));
				column = 0;
			}
			out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
			column += s.length();
		}
		return out.toByteArray();
	}

	static byte[] decode(byte[] data, int encoding)
	{
		if (encoding == 2)
			return Base64.getMimeDecoder().decode(data);
		if (encoding != 1)
			return data;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != '=')
				out.write(data[i]);
			else if (i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n'))
				i += data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n' ? 2 : 1;
			else if (i + 2 < data.length)
			{
				// Two bytes after '=' are read as hex; non-hex input throws NumberFormatException,
				// and an '=' with fewer than two bytes after it is dropped.
				out.write(Integer.parseInt(new String(data, i + 1, 2, StandardCharsets.US_ASCII), 16));
				i += 2;
			}
		}
		return out.toByteArray();
	}

	static String headerValue(List<String> lines, String name)
	{
		for (String line : lines)
			if (isHeader(line, name))
				return line.substring(name.length() + 1).trim();
		return null;
	}

	private static boolean isHeader(String line, String name)
	{
		// The name ignores case and must be followed directly by a colon, so "Content-Type" does
		// not match "Content-Typex: ..." or a shorter line.
		return line.length() > name.length() && line.charAt(name.length()) == ':' && line.regionMatches(true, 0, name, 0, name.length());
	}

	/** A parameter of a header value, such as boundary or filename, without quotes. */
	static String parameter(String value, String name)
	{
		for (String p : value.split(";"))
		{
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name))
			{
				String v = p.substring(eq + 1).trim();
				// The first parameter with a matching name wins; surrounding quotes are cut, e.g.
				// boundary="abc" gives abc.
				return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}
}
