package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * One connection to the SMTP server: speaks the server side of SMTP (HELO/EHLO, MAIL, RCPT, DATA,
 * RSET, NOOP, QUIT) and hands each accepted mail to the mail store's handler.
 */
public class SmtpSession extends Thread
{
	private final Socket socket;

	private final HashSet<InetAddress> allowedAddresses;

	private final int maxRecipients;

	private final MailStore mailStore;

	private final String domainName;

	private final RequestContext serverContext;

	public SmtpSession(Socket socket, HashSet<InetAddress> allowedAddresses, int maxRecipients, MailStore mailStore,
			String domainName, RequestContext serverContext)
	{
		this.socket = socket;
		this.allowedAddresses = allowedAddresses;
		this.maxRecipients = maxRecipients;
		this.mailStore = mailStore;
		this.domainName = domainName;
		this.serverContext = serverContext;
	}

	@Override
	public void run()
	{
		try (Socket s = socket)
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			if (null != allowedAddresses && !allowedAddresses.isEmpty() && !allowedAddresses.contains(s.getInetAddress()))
			{
				reply(out, "554 " + domainName + " access denied");
				Log.warn("SMTP connection from " + s.getInetAddress() + " refused: address not allowed.");
				return;
			}
			reply(out, "220 " + domainName + " ESMTP ready");
			String from = null;
			List<String> to = new ArrayList<>();
			String line;
			while (null != (line = readLine(in)))
			{
				String command = line.length() < 4 ? line.toUpperCase(Locale.ROOT) : line.substring(0, 4).toUpperCase(Locale.ROOT);
				switch (command)
				{
				case "HELO":
				case "EHLO":
					from = null;
					to.clear();
					reply(out, "250 " + domainName);
					break;
				case "MAIL":
					from = address(line, "FROM:");
					to.clear();
					reply(out, null == from ? "501 Syntax: MAIL FROM:<address>" : "250 OK");
					break;
				case "RCPT":
					String recipient = address(line, "TO:");
					if (null == from)
						reply(out, "503 MAIL first");
					else if (null == recipient)
						reply(out, "501 Syntax: RCPT TO:<address>");
					else if (0 < maxRecipients && to.size() >= maxRecipients)
						reply(out, "452 Too many recipients");
					else
					{
						to.add(recipient);
						reply(out, "250 OK");
					}
					break;
				case "DATA":
					if (to.isEmpty())
					{
						reply(out, "503 RCPT first");
						break;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					byte[] content = readData(in);
					reply(out, deliver(from, to.toArray(new String[0]), content) ? "250 OK" : "451 Mail not processed");
					from = null;
					to.clear();
					break;
				case "RSET":
					from = null;
					to.clear();
					reply(out, "250 OK");
					break;
				case "NOOP":
					reply(out, "250 OK");
					break;
				case "QUIT":
					reply(out, "221 " + domainName + " closing");
					return;
				default:
					reply(out, "502 Command not implemented");
				}
			}
		}
		catch (IOException e)
		{
			Log.warn("SMTP session ended: " + e.getMessage());
		}
	}

	/** Hands the mail to the handler in a connection of its own, committed when it succeeded. */
	private boolean deliver(String from, String[] to, byte[] content)
	{
		Connection conn = null;
		try
		{
			conn = serverContext.getConnection();
			mailStore.getMailHandler().onMailReceived(from, null, to, content, conn);
			serverContext.commit(conn);
			return true;
		}
		catch (Exception e)
		{
			Log.error("Processing an incoming e-mail from " + from + " failed: " + e.getMessage());
			Log.error(e);
			serverContext.rollback(conn, e);
			return false;
		}
		finally
		{
			serverContext.release(conn);
		}
	}

	private static String address(String line, String keyword)
	{
		String rest = line.substring(4).trim();
		if (!rest.regionMatches(true, 0, keyword, 0, keyword.length()))
			return null;
		rest = rest.substring(keyword.length()).trim();
		int lt = rest.indexOf('<');
		int gt = rest.indexOf('>');
		if (lt >= 0 && gt > lt)
			return rest.substring(lt + 1, gt).trim();
		int space = rest.indexOf(' ');
		return rest.isEmpty() ? null : space < 0 ? rest : rest.substring(0, space);
	}

	private static void reply(OutputStream out, String text) throws IOException
	{
		out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			line.write(b);
		if (b < 0 && line.size() == 0)
			return null;
		String s = line.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Reads the mail up to the line "." and undoes the dot stuffing; lines end with CRLF. */
	private static byte[] readData(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true)
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0 && b != '\n')
				line.write(b);
			if (b < 0)
				throw new IOException("Connection closed during DATA");
			byte[] bytes = line.toByteArray();
			int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
			if (length == 1 && bytes[0] == '.')
				return data.toByteArray();
			int start = length > 0 && bytes[0] == '.' ? 1 : 0;
			data.write(bytes, start, length - start);
			data.write('\r');
			data.write('\n');
		}
	}
}
