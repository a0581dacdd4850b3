package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import welroren.mail.SmtpHostPort;

/**
 * The SMTP client: hands a mail to a mail host (plain, SSL or STARTTLS, optional AUTH PLAIN or
 * LOGIN, optionally through an HTTP proxy).
 */
public class MailTransport
{
	private static ConnectionMonitor connectionMonitor;

	/** Registers the monitor that limits the count of open SMTP connections. */
	public static void setConnectionMonitor(ConnectionMonitor monitor)
	{
		connectionMonitor = monitor;
	}

	/** Ends every line of the text with CRLF, as mail requires. */
	public static String prepareContent(String text)
	{
		return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
	}

	/** Makes an HTML document of a verification report; a report that is HTML already stays as it is. */
	public static String formatReport(String report)
	{
		if (report.toLowerCase().contains("<html"))
			return prepareContent(report);
		String escaped = report.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return prepareContent("<html><head><meta charset=\"utf-8\"><title>Verification report</title></head>\n<body><pre>"
				+ escaped + "</pre></body></html>\n");
	}

	/**
	 * Sends the mail content to the mail host.
	 * @param from the envelope sender in angle brackets
	 * @param to the envelope recipients, each in angle brackets
	 * @param host the mail host with its security ("ssl"/"tls" or "starttls"), credentials and timeout in ms
	 * @param content the mail, header and body
	 * @param proxyHost an optional HTTP proxy to connect through
	 * @param proxyPort the proxy's port
	 * @param proxyCredentials optional "user:password" for the proxy
	 * @throws MailException with the host's reply code if the host refuses, or 0 if it cannot be reached
	 */
	public static void send(String from, String[] to, SmtpHostPort host, byte[] content,
			String proxyHost, int proxyPort, String proxyCredentials) throws MailException
	{
		send(from, to, host, content, proxyHost, proxyPort, proxyCredentials, host.getTimeout(),
				(SSLSocketFactory) SSLSocketFactory.getDefault());
	}

	/**
	 * Sends the message through the proxy and with the TLS context of the connection settings.
	 * @param msTimeout how long to wait for a free SMTP connection in ms; 0 or less takes the host's timeout
	 * @param msgTypeCode the type of the message, for the log
	 */
	public static void send(String from, String[] to, SmtpHostPort host, MailMessage message,
			ConnectionSettings settings, int msTimeout, int msgTypeCode) throws MailException, IOException, GeneralSecurityException
	{
		int wait = msTimeout > 0 ? msTimeout : host.getTimeout();
		if (null == settings)
			send(from, to, host, message.toBytes(), null, 0, null, wait, (SSLSocketFactory) SSLSocketFactory.getDefault());
		else
			send(from, to, host, message.toBytes(), settings.getProxyHost(), settings.getProxyPort(), settings.getProxyCredentials(),
					wait, settings.getSslContext().getSocketFactory());
		Log.debug("Mail of type " + msgTypeCode + " from " + from + " handed to " + host);
	}

	private static void send(String from, String[] to, SmtpHostPort host, byte[] content, String proxyHost, int proxyPort,
			String proxyCredentials, int wait, SSLSocketFactory tls) throws MailException
	{
		ConnectionMonitor monitor = connectionMonitor;
		try
		{
			if (null != monitor && !monitor.acquire(wait))
				throw new MailException(0, "No free SMTP connection to " + host);
		}
		catch (InterruptedException e)
		{
			throw new MailException(0, "Interrupted while waiting for an SMTP connection", e);
		}
		try (Socket socket = connect(host, proxyHost, proxyPort, proxyCredentials))
		{
			String security = null == host.getSecurity() ? "" : host.getSecurity().toLowerCase();
			Socket s = socket;
			if (security.equals("ssl") || security.equals("tls"))
				s = startTls(s, host, tls);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			expect(in, 220);
			String ehlo = "EHLO " + InetAddress.getLocalHost().getHostName();
			command(in, out, ehlo, 250);
			if (security.equals("starttls"))
			{
				command(in, out, "STARTTLS", 220);
				s = startTls(s, host, tls);
				in = new BufferedInputStream(s.getInputStream());
				out = s.getOutputStream();
				command(in, out, ehlo, 250);
			}
			if (null != host.getUser() && !host.getUser().isEmpty())
				authenticate(in, out, host);
			command(in, out, "MAIL FROM:" + from, 250);
			for (String recipient : to)
				command(in, out, "RCPT TO:" + recipient, 250);
			command(in, out, "DATA", 354);
			out.write(dotStuff(content));
			command(in, out, ".", 250);
			command(in, out, "QUIT", 221);
		}
		catch (IOException e)
		{
			throw new MailException(0, "Cannot send mail to " + host + ": " + e.getMessage(), e);
		}
		finally
		{
			if (null != monitor)
				monitor.release();
		}
	}

	private static Socket connect(SmtpHostPort host, String proxyHost, int proxyPort, String proxyCredentials) throws IOException, MailException
	{
		Socket socket = new Socket();
		socket.setSoTimeout(host.getTimeout());
		if (null == proxyHost || proxyHost.isEmpty())
		{
			socket.connect(new InetSocketAddress(host.getHostName(), host.getPort()), host.getTimeout());
			return socket;
		}
		socket.connect(new InetSocketAddress(proxyHost, proxyPort), host.getTimeout());
		String target = host.getHostName() + ':' + host.getPort();
		StringBuilder request = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
		if (null != proxyCredentials)
			request.append("Proxy-Authorization: Basic ")
					.append(Base64.getEncoder().encodeToString(proxyCredentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
		socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
		InputStream in = socket.getInputStream();
		String status = SmtpSession.readLine(in);
		String line;
		while (null != (line = SmtpSession.readLine(in)) && !line.isEmpty())
			;
		if (null == status || !status.matches("HTTP/\\d\\.\\d 2\\d\\d.*"))
		{
			socket.close();
			throw new MailException(0, "The proxy refused the connection to " + target + ": " + status);
		}
		return socket;
	}

	private static Socket startTls(Socket socket, SmtpHostPort host, SSLSocketFactory tls) throws IOException
	{
		SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host.getHostName(), host.getPort(), true);
		SSLParameters parameters = ssl.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(parameters);
		ssl.startHandshake();
		return ssl;
	}

	private static void authenticate(InputStream in, OutputStream out, SmtpHostPort host) throws IOException, MailException
	{
		Base64.Encoder b64 = Base64.getEncoder();
		if ("LOGIN".equalsIgnoreCase(host.getAuthMechanism()))
		{
			command(in, out, "AUTH LOGIN", 334);
			command(in, out, b64.encodeToString(host.getUser().getBytes(StandardCharsets.UTF_8)), 334);
			command(in, out, b64.encodeToString(host.getPassword().getBytes(StandardCharsets.UTF_8)), 235);
		}
		else
		{
			String plain = '\0' + host.getUser() + '\0' + host.getPassword();
			command(in, out, "AUTH PLAIN " + b64.encodeToString(plain.getBytes(StandardCharsets.UTF_8)), 235);
		}
	}

	/** Doubles a leading dot of each line and ends the content with CRLF. */
	private static byte[] dotStuff(byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 16);
		boolean lineStart = true;
		for (byte b : content)
		{
			if (lineStart && b == '.')
				out.write('.');
			out.write(b);
			lineStart = b == '\n';
		}
		if (!lineStart)
			out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	private static void command(InputStream in, OutputStream out, String command, int expected) throws IOException, MailException
	{
		out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		expect(in, expected);
	}

	/** Reads a (multi-line) reply and throws its code and text unless the code is the expected one. */
	private static void expect(InputStream in, int expected) throws IOException, MailException
	{
		String line;
		do
		{
			line = SmtpSession.readLine(in);
			if (null == line || line.length() < 3)
				throw new MailException(0, "The mail host closed the connection");
		}
		while (line.length() > 3 && line.charAt(3) == '-');
		int code = Integer.parseInt(line.substring(0, 3));
		if (code != expected)
			throw new MailException(code, "The mail host replied: " + line);
	}
}
