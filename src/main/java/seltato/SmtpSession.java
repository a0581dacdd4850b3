/*
 * Runs as one thread per accepted socket. The run loop reads command lines and keeps the
 * transaction state: the sender, the recipient list and the user ID set by AUTH. The order MAIL,
 * then RCPT, then DATA is enforced by the checks in each case. AUTH and each delivery borrow a
 * database connection of their own from the server context and release it before the next command.
 */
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
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * One connection to the SMTP server: speaks the server side of SMTP (HELO/EHLO, AUTH PLAIN or LOGIN,
 * MAIL, RCPT, DATA, RSET, NOOP, QUIT) and hands each accepted mail to the mail store's handler, with
 * the user that AUTH authenticated, if any.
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
		// Try-with-resources closes the socket on every exit, including a refused address, QUIT,
		// end of input and I/O failure.
		try (Socket s = socket)
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// The allow list is checked only when it is non-null and non-empty; otherwise every
			// client address is accepted.
			if (null != allowedAddresses && !allowedAddresses.isEmpty() && !allowedAddresses.contains(s.getInetAddress()))
			{
				reply(out, "554 " + domainName + " access denied");
				Log.warn("SMTP connection from " + s.getInetAddress() + " refused: address not allowed.");
				return;
			}
			reply(out, "220 " + domainName + " ESMTP ready");
			String from = null;
			// The authenticated user survives HELO, EHLO, RSET and completed mails; only a later
			// AUTH replaces it, and a failed AUTH sets it back to null.
			Long userID = null;
			List<String> to = new ArrayList<>();
			String line;
			while (null != (line = readLine(in)))
			{
				// The command is the first four characters in upper case, so "mail from:<a@b>"
				// gives "MAIL"; a shorter line such as "QU" falls through to 502.
				String command = line.length() < 4 ? line.toUpperCase(Locale.ROOT) : line.substring(0, 4).toUpperCase(Locale.ROOT);
				switch (command)
				{
				case "HELO":
					from = null;
					to.clear();
					reply(out, "250 " + domainName);
					break;
				case "EHLO":
					from = null;
					to.clear();
					// The "250-" prefix marks a continued multi-line reply; the last line starts
					// with "250 ".
					reply(out, "250-" + domainName + "\r\n250 AUTH PLAIN LOGIN");
					break;
				case "AUTH":
					userID = authenticate(line, in, out);
					break;
				case "MAIL":
					from = address(line, "FROM:");
					to.clear();
					reply(out, null == from ? "501 Syntax: MAIL FROM:<address>" : "250 OK");
					break;
				case "RCPT":
					String recipient = address(line, "TO:");
					// The checks run in this order, so a RCPT before MAIL gets 503 even if its
					// syntax is bad.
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
					// Recipients are only added while a sender is set, and MAIL clears them, so a
					// non-empty list implies the sender is non-null.
					if (to.isEmpty())
					{
						reply(out, "503 RCPT first");
						break;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					byte[] content = readData(in);
					reply(out, deliver(from, userID, to.toArray(new String[0]), content) ? "250 OK" : "451 Mail not processed");
					// The transaction is cleared whether delivery succeeded or failed.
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

	/**
	 * Reads the login of AUTH PLAIN (with or without initial response) or AUTH LOGIN and has the
	 * handler check it. A wrong login is refused, and the session goes on unauthenticated.
	 */
	private Long authenticate(String line, InputStream in, OutputStream out) throws IOException
	{
		// Splitting on runs of spaces turns "AUTH PLAIN xyz" into three words, the third being the
		// initial response.
		String[] words = line.trim().split(" +");
		String mechanism = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "";
		String user;
		String password;
		try
		{
			if (mechanism.equals("PLAIN"))
			{
				String response = words.length > 2 ? words[2] : challenge(out, in, "");
				// A PLAIN payload has three NUL-separated fields. The -1 limit keeps empty fields,
				// so "\0user\0pw" gives "", "user" and "pw", and the second and third are used.
				String[] fields = decode(response).split("\0", -1);
				if (fields.length != 3)
					throw new IllegalArgumentException();
				user = fields[1];
				password = fields[2];
			}
			else if (mechanism.equals("LOGIN"))
			{
				user = decode(challenge(out, in, "VXNlcm5hbWU6"));
				password = decode(challenge(out, in, "UGFzc3dvcmQ6"));
			}
			else
			{
				reply(out, "504 Unrecognized authentication type");
				return null;
			}
		}
		catch (IllegalArgumentException e)
		{
			reply(out, "501 Cannot decode the login");
			return null;
		}
		Connection conn = null;
		// When the handler throws, no value is assigned, so the reply is 535.
		Long userID = null;
		try
		{
			conn = serverContext.getConnection();
			userID = mailStore.getMailHandler().authenticateSmtpUser(user, password, conn);
		}
		catch (Exception e)
		{
			Log.error("Checking the SMTP login of " + user + " failed: " + e.getMessage());
			serverContext.rollback(conn, e);
		}
		finally
		{
			serverContext.release(conn);
		}
		reply(out, null == userID ? "535 Authentication failed" : "235 Authentication successful");
		return userID;
	}

	/**
	 * Sends a 334 reply with the given text and reads one answer line. End of input or "*" throws
	 * IllegalArgumentException, which authenticate turns into 501.
	 */
	private static String challenge(OutputStream out, InputStream in, String text) throws IOException
	{
		reply(out, "334 " + text);
		String line = readLine(in);
		if (null == line || line.equals("*"))
			throw new IllegalArgumentException();
		return line;
	}

	private static String decode(String base64)
	{
		return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}

	/** Hands the mail to the handler in a connection of its own, committed when it succeeded. */
	private boolean deliver(String from, Long userID, String[] to, byte[] content)
	{
		// The handler's work is committed only after onMailReceived returns. Any exception rolls
		// it back and yields false, which the caller answers with 451.
		Connection conn = null;
		try
		{
			conn = serverContext.getConnection();
			mailStore.getMailHandler().onMailReceived(from, userID, to, content, conn);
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

	/**
	 * Skips the four-letter command and matches the keyword case-insensitively. "MAIL FROM:<a@b>
	 * SIZE=1" gives "a@b", "RCPT TO: x@y z" gives "x@y", and "MAIL FROM:<>" gives the empty string
	 * rather than null.
	 */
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

	/**
	 * Reads bytes up to LF and drops one trailing CR. It returns null only when the stream ended
	 * before any byte; a final line without LF is still returned.
	 */
	static String readLine(InputStream in) throws IOException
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
			// Both "." and ".\r" end the data, because length excludes the CR.
			if (length == 1 && bytes[0] == '.')
				return data.toByteArray();
			int start = length > 0 && bytes[0] == '.' ? 1 : 0;
			data.write(bytes, start, length - start);
			data.write('\r');
			data.write('\n');
		}
	}
}
