/*
 * A multipart MIME part whose children are MimeBodyPart trees and whose boundary is kept beside
 * the Content-Type header. New ones get a random boundary, and parsed ones take it from their
 * headers. getBodyBytes writes each child between delimiter lines and ends with the closing
 * delimiter; getContent returns those same bytes. In form-data mode each child's headers are
 * written from a copy with a rewritten Content-Disposition.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

/**
 * A multipart MIME part (mixed, alternative, related, form-data): its parts are its children.
 */
public class MimeMultipart extends MimeBodyPart
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Must equal the boundary in the Content-Type line; setBoundary changes both together.
	 */
	private String boundary;

	private final boolean formData;

	public MimeMultipart(MimeBodyPart parent, String subtype)
	{
		this(parent, subtype, createBoundary(), false);
	}

	/**
	 * @param formData whether each part is written with a "form-data" disposition naming its file
	 */
	public MimeMultipart(MimeBodyPart parent, String subtype, String boundary, boolean formData)
	{
		// Starts with no header lines, so the Content-Type line added below is the only one.
		super(List.of());
		setParent(parent);
		this.formData = formData;
		headerLines.add("Content-Type: multipart/" + subtype + "; boundary=\"" + boundary + '"');
		this.boundary = boundary;
	}

	MimeMultipart(String boundary, List<String> headerLines)
	{
		super(headerLines);
		this.boundary = boundary;
		this.formData = false;
	}

	public static String createBoundary()
	{
		// Masking the sign bit keeps the hex free of a minus sign, and the millisecond clock is
		// appended after an underscore.
		return "----=_Part_" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + '_' + System.currentTimeMillis();
	}

	public void setBoundary(String boundary)
	{
		this.boundary = boundary;
		// The subtype is read from the current header before that line is replaced in place.
		setHeader("Content-Type", "multipart/" + getSubtype() + "; boundary=\"" + boundary + '"');
	}

	public String getSubtype()
	{
		String type = getContentType();
		int slash = type.indexOf('/');
		return slash < 0 ? null : type.substring(slash + 1).toLowerCase(Locale.ROOT);
	}

	/** Adds the part as the last child; a part of another tree stays there too. */
	public void addPart(MimeBodyPart part)
	{
		// With the parent cleared first, add finds no old parent to detach from, so the old tree
		// keeps listing the part.
		part.setParent(null);
		add(part);
	}

	@Override
	public byte[] getContent()
	{
		try
		{
			return getBodyBytes();
		}
		catch (IOException e)
		{
			// getContent declares no checked exception, so the IOException is wrapped.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] getBodyBytes() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < getChildCount(); i++)
		{
			MimeBodyPart part = (MimeBodyPart) getChildAt(i);
			out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
			if (formData)
			{
				// A copy is written so the child's own header lines stay unchanged; every child is
				// named "file", with its file name added when it has one.
				MimeBodyPart copy = new MimeBodyPart(part.headerLines);
				String name = part.getFileName();
				copy.setHeader("Content-Disposition", "form-data; name=\"file\"" + (null == name ? "" : "; filename=\"" + name + '"'));
				out.write(copy.getHeaderBytes());
			}
			else
				out.write(part.getHeaderBytes());
			// Each child writes its body in its own encoding, and a nested multipart recurses.
			out.write(part.getBodyBytes());
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}
}
