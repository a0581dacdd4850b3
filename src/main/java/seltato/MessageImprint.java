package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * <b>Beschreibt den zu Timestampenden Dokumentenhash</b>
 * <table summary="">
 * <tr>
 * <td colspan="2">
 * MessageImprint ::= SEQUENCE {</td>
 * </tr>
 * <tr>
 * <td width="20"></td>
 * <td>hashAlgorithm AlgorithmIdentifier,</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>hashedMessage OCTET STRING }</td>
 * </tr>
 * </table>
 */
public class MessageImprint extends Asn1Object implements Asn1Encodable {

	/**
	 * Innere Repräsentation des MessageImprint.
	 */
	private AsnSequence				sequence;

	/**
	 * Hashalgorithmus der Nachricht.
	 */
	private AlgorithmIdentifier		hashAlgorithm;

	/**
	 * Hashwert der Nachricht.
	 */
	private Asn1OctetString				hashedMessage;

	/**
	 * <code>true</code>, solange die Felder noch aus der Sequenz gelesen werden müssen.
	 */
	private boolean								needsParsing;

	/**
	 * Erzeugt einen MessageImprint aus Hashalgorithmus und Hashwert.
	 */
	public MessageImprint(AlgorithmIdentifier hashAlgorithm, Asn1OctetString hashedMessage) {
		this.sequence = new AsnSequence(true);

		this.hashAlgorithm = hashAlgorithm;
		this.hashedMessage = hashedMessage;

		sequence.add(this.hashAlgorithm);
		sequence.add(this.hashedMessage);

		needsParsing = false;
	}

	/**
	 * Erzeugt einen MessageImprint aus einer Sequenz, die erst bei Bedarf ausgewertet wird.
	 * 
	 * @param sequence
	 *          ASN.1 Darstellung des MessageImprint.
	 */
	public MessageImprint(AsnSequence sequence) {
		this.sequence = sequence;

		needsParsing = true;
	}

	/**
	 * Berechnet den Hash des Wertes mit dem Hashalgorithmus des MessageImprint.
	 * 
	 * @return Wert des Hashes.
	 */
	public byte[] computeHash(byte[] value) throws ParseException, UnsupportedAlgorithmException {
		HashAlgorithm hashFunction = CertificateVerifierFactory.forAlgorithm(getHashAlgorithm().getAlgorithm());
		hashFunction.update(value);
		return hashFunction.digest();
	}

	/**
	 * Validierung der Zertifikate des {@link MessageImprint}s.
	 */
	public void validateCertificates(Date oldestDate, Date currentDate, List<VerificationMessage> tsCertCa)
			throws CertificateValidationException, ParseException, UnsupportedAlgorithmException {
		HashAlgorithm hashFunction = CertificateVerifierFactory.forAlgorithm(getHashAlgorithm().getAlgorithm());
		hashFunction.checkValidity(oldestDate, currentDate, -1, -1, true, tsCertCa);
	}

	/**
	 * Extrahiere die Felder aus der Sequenz.
	 */
	public void parseFields() throws ParseException {
		// "unpackung" des MessageImprint
		int index = 0;

		hashAlgorithm = new AlgorithmIdentifier((AsnSequence) sequence.get(index++));
		hashedMessage = (Asn1OctetString) sequence.get(index++);

		needsParsing = false;
	}

	/**
	 * Liefert den Hashalgorithmus.
	 *
	 * @return hashAlgorithm.
	 * @throws ParseException
	 *           bei fehlerhafter Datenintegrität.
	 */
	public AlgorithmIdentifier getHashAlgorithm()
			throws ParseException {

		if (needsParsing) {
			parseFields();
		}

		return hashAlgorithm;
	}

	/**
	 * Liefert den Hashwert der Nachricht.
	 *
	 * @return hashedMessage.
	 * @throws ParseException
	 *           wenn der Hashwert nicht gelesen werden kann.
	 */
	public byte[] getHashedMessage() throws ParseException {

		if (needsParsing) {
			parseFields();
		}

		try {
			return hashedMessage.getOctets();
		} catch (IOException e) {
			throw new ParseException(
					"Could not extract the byte value of the hashed message: " + e.getMessage(), 0);
		}
	}

	@Override
	public byte[] getContent() {
		return sequence.getContent();
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		sequence.encode(out);
	}

	@Override
	public long getLength() {
		return sequence.getLength();
	}

	@Override
	public long getEncodedLength() {
		return sequence.getEncodedLength();
	}

	// Stringdarstellung
	@Override
	public String toIndentString(String indent, boolean firstLineIden) throws ParseException {
		StringBuilder b = new StringBuilder();

		String oldIndent = indent;
		indent = indent + "    ";

		if (firstLineIden) {
			b.append(oldIndent);
		}
		b.append("{\n");

		b.append(indent + "hashAlgorithm =\n");
		b.append(getHashAlgorithm().toIndentedString(indent, true) + '\n');

		b.append(indent + "hashedMessage = " + HexEncoder.encode(getHashedMessage()) + '\n');

		b.append(oldIndent + "}");

		return b.toString();
	}
}
