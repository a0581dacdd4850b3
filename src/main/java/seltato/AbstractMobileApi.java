package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.http.TCPHostPort;
import welroren.mail.SmtpHostPort;

/**
 * Common functionality for talking to the SecSign mobile API.
 */
abstract class AbstractMobileApi {
	private java.security.SecureRandom session;

	ConnectionSettings settings;

	private SmtpMailSender mailSender;
	private SmtpHostPort smtpHostPort;

	private String defaultAddress;
	private String alternateAddress;
	private String recipientAddress;

	/**
	 * Sends the gzipped payload with the given message type and parses the response.
	 */
	protected ParsedResponse sendRequest(TCPHostPort hostPort, AsnSequence payload, int messageType) throws IOException, ServiceException, ParseException {
		// Sends SEQUENCE { SEQUENCE { ENUMERATED messageType, INTEGER 1 }, payload }, gzipped and
		// POSTed over HTTPS to /SecSignAppApi, and expects the same two-part shape back.
		int maxRetries = 3;
		int timeout = Integer.MAX_VALUE;

		//Add common header items
		AsnSequence header = new AsnSequence(true);

		header.add(new ASNEnumerated(BigInteger.valueOf(messageType)));
		header.add(new Asn1Integer(BigInteger.ONE));

		//Add payload to the request
		AsnSequence message = new AsnSequence(true);

		message.add(header);
		message.add(payload);

		//Encode the request
		byte[] encoded = message.getEncoded();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream tempOut = new GZIPOutputStream(baos);

		tempOut.write(encoded);
		// finish writes the gzip trailer; without it, toByteArray would return an incomplete
		// stream.
		tempOut.finish();
		tempOut.close();

		byte[] gzippedEncoded = baos.toByteArray();

		final String contentType = "application/gzip;secsignmobile=v1";

		//Initialize header variables
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Accept", contentType);

		//Send the request
		HttpResponse response = HttpClient.request(
				"https://" + hostPort.getHostName() + ":" + hostPort.getPort() + "/SecSignAppApi",
				"POST",
				headers,
				gzippedEncoded,
				contentType,
				false,
				true,
				settings,
				maxRetries,
				timeout,
				null,
				false);

		//Decode the response
		GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(response.getBody()));

		// A body that isn't gzip data already fails when the GZIPInputStream is built. A response
		// with a different ASN.1 shape fails with ClassCastException in the casts below.
		message = (AsnSequence)Asn1Parser.parse(gzipIn);
		gzipIn.close();

		header = (AsnSequence)message.get(0);

		// The response's own type overwrites messageType, and ParsedResponse returns that value.
		messageType = ((ASNEnumerated)header.get(0)).getValue().intValue();

		int version = ((Asn1Integer)header.get(1)).getValue().intValue();
		// Only version 1 is accepted.
		if (version != 1) {
			throw new ServiceException("Received a SecSign ID mobile device message response of version " + version);
		}

		payload = (AsnSequence)message.get(1);

		return new ParsedResponse(payload, messageType, version);
	}

	/**
	 * This function returns the ApiSession for potential subclasses
	 */
	protected java.security.SecureRandom getSession() {
		return session;
	}

	/**
	 * Sends a mail whose body starts with the current date and time.
	 *
	 * @param alternate Whether to use the alternate address as sender address
	 */
	final void sendMail(String subject, String bodyText, boolean isHtml, boolean alternate) throws ServiceException {
		// Sent once, without retry. The sender is alternateAddress when alternate is true,
		// otherwise defaultAddress.
		int maxRetries = 1;
		int timeout = Integer.MAX_VALUE;

		DateFormat df = DateFormat.getDateTimeInstance();

		// The body starts with the current date and time in the default locale's format, followed
		// by a blank line.
		String body = df.format(new Date()) + "\n\n" + bodyText;

		String defaultAddr = (alternate ? alternateAddress : defaultAddress);

		mailSender.sendMail(
			body,
			subject,
			defaultAddr,
			null,
			recipientAddress,
			null,
			null,
			smtpHostPort,
			settings,
			maxRetries,
			timeout,
			isHtml);
	}

	/**
	 * This function returns the ConnectionSettings in use for potential subclasses.
	 */
	protected ConnectionSettings getSettings() {
		return settings;
	}

}
