package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A mail to send: the message header lines (From, To, Cc, Reply-To, Subject, Date, Message-ID,
 * MIME-Version) followed by the MIME body part.
 */
public class MailMessage
{
	private final String from;

	private final String[] to;

	private final String[] cc;

	private final String senderName;

	private final String subject;

	private final String replyTo;

	private final MimeBodyPart body;

	/**
	 * @param from the encoded sender address
	 * @param to the encoded main recipient addresses
	 * @param cc the encoded copy recipient addresses
	 * @param senderName the optional display name of the sender
	 * @param subject the subject
	 * @param replyTo the optional reply address
	 * @param body the body
	 */
	public MailMessage(String from, String[] to, String[] cc, String senderName, String subject, String replyTo, MimeBodyPart body)
	{
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.senderName = senderName;
		this.subject = subject;
		this.replyTo = replyTo;
		this.body = body;
	}

	/** The message as it is sent: header lines, the body's header and the body. */
	public byte[] toBytes() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		String fromLine = null == senderName ? from
				: new MailAddress(senderName, new MailAddress(from).getAddress()).toEncodedString("utf-8");
		sb.append("From: ").append(fromLine).append("\r\n");
		if (to.length > 0)
			sb.append("To: ").append(String.join(",\r\n ", to)).append("\r\n");
		if (null != cc && cc.length > 0)
			sb.append("Cc: ").append(String.join(",\r\n ", cc)).append("\r\n");
		if (null != replyTo)
			sb.append("Reply-To: ").append(replyTo).append("\r\n");
		MimeBodyPart subjectHolder = new MimeBodyPart(java.util.List.of());
		subjectHolder.setSubject(null == subject ? "" : subject, true);
		sb.append("Subject: ").append(subjectHolder.getSubject()).append("\r\n");
		sb.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
		String domain = from.substring(from.lastIndexOf('@') + 1).replace(">", "");
		sb.append("Message-ID: <").append(UUID.randomUUID()).append('@').append(domain).append(">\r\n");
		sb.append("MIME-Version: 1.0\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body.getHeaderBytes());
		out.write(body.getBodyBytes());
		return out.toByteArray();
	}
}
