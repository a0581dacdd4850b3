package seltato;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;

/**
 * PEM and Base64 coding of keys and certificates. A decoded PEM block is given as an
 * HttpResponse whose body is the block's bytes and whose file name is the block's label
 * (e.g. "CERTIFICATE").
 */
public final class Base64Util {

	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([^-]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

	private Base64Util() {
	}

	/**
	 * @param pem PEM text with one or more blocks, or the bare Base64 text of one block
	 * @return the blocks in the order of the text
	 * @throws ParseException if a block is not valid Base64 or the text holds no block
	 */
	public static HttpResponse[] decodePem(String pem) throws ParseException {
		List<HttpResponse> blocks = new ArrayList<>();
		try {
			Matcher m = PEM_BLOCK.matcher(pem);
			while (m.find())
				blocks.add(new HttpResponse(Base64Codec.decode(m.group(2)), m.group(1)));
			if (blocks.isEmpty() && !pem.contains("-----"))
				blocks.add(new HttpResponse(Base64Codec.decode(pem), null));
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid Base64 in PEM text: " + e.getMessage(), 0);
		}
		if (blocks.isEmpty())
			throw new ParseException("No PEM block found", 0);
		return blocks.toArray(new HttpResponse[0]);
	}

	public static HttpResponse[] decodePem(byte[] pem) throws ParseException {
		return decodePem(new String(pem, StandardCharsets.US_ASCII));
	}

	public static HttpResponse[] parsePem(String pem) throws ParseException {
		return decodePem(pem);
	}

	public static HttpResponse[] parsePem(byte[] pem) throws ParseException {
		return decodePem(pem);
	}

	public static HttpResponse[] decode(String pem) throws ParseException {
		return decodePem(pem);
	}

	/** @return the DER bytes of a certificate as PEM text */
	public static String toPem(byte[] der) {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
	}

	/**
	 * @param lineBreaks whether the text is cut into lines of 76 characters
	 * @return the ASCII bytes of the Base64 text
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return Base64Codec.encode(data, lineBreaks);
	}

	/**
	 * @param lineLength the length of the lines in units of 4 characters, 0 for one line
	 * @return the Base64 text
	 */
	public static String encode(byte[] data, int lineLength) {
		return lineLength <= 0 ? Base64Codec.encode(data)
				: Base64.getMimeEncoder(lineLength * 4, new byte[] { '\r', '\n' }).encodeToString(data);
	}

	/** @return the first 8 bytes of the SHA-256 hash of the certificate's DER bytes, as a number */
	public static Long hashCertificate(UserCertificate certificate) {
		return ArrayUtil.toLong(hashBytes(certificate.getCertificate()));
	}

	private static byte[] hashBytes(byte[] der) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(der), 8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fills the fields of a user certificate that its DER bytes give: the common names of subject
	 * (an attribute certificate's, of type 3: its holder) and issuer, the serial number, the
	 * validity and the hash of {@link #hashCertificate}.
	 * @throws IllegalArgumentException if the bytes are not a certificate
	 */
	public static void encode(UserCertificate certificate) {
		Certificate parsed;
		try {
			parsed = Long.valueOf(3).equals(certificate.getCertificateTypeId())
					? new AttributeCertificate(new java.io.ByteArrayInputStream(certificate.getCertificate()))
					: new CertificateParser(certificate.getCertificate());
		} catch (ParseException | java.io.IOException e) {
			throw new IllegalArgumentException("Not a certificate: " + e.getMessage(), e);
		}
		DistinguishedName subject = parsed.getSubjectName();
		DistinguishedName issuer = parsed.getIssuerDN();
		certificate.setAttribute("subjectCommonName", subject == null ? null : subject.getCommonName());
		certificate.setAttribute("issuerCommonName", issuer == null ? null : issuer.getCommonName());
		certificate.setSerialNumber(parsed.getSerialNumber().toString(10));
		certificate.setAttribute("validNotBefore", parsed.getNotBefore());
		certificate.setAttribute("validNotAfter", parsed.getNotAfter());
		certificate.setAttribute("hashCertificate", hashBytes(certificate.getCertificate()));
	}

	/** Sets the person's names, e-mail address, organisation and title from the certificate's subject. */
	public static void fillPerson(CertificateParser certificate, Person person) {
		DistinguishedName subject = certificate.getSubject();
		person.setAttribute("firstName", subject.getGivenName());
		person.setAttribute("lastName", subject.getSurname());
		person.setAttribute("email", subject.getEmail());
		person.setAttribute("organizationName", subject.getOrganization());
		person.setAttribute("organizationUnit", subject.getOrganizationalUnit());
		person.setAttribute("title", subject.getTitle());
	}
}
