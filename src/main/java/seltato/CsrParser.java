package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A PKCS#10 certificate signing request for an RSA key: parsed from its DER form, or built from
 * subject, hash and public key, signed by the caller over getTbsBytes() and encoded.
 */
public class CsrParser {

	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
	private static final String EXTENSION_REQUEST = "1.2.840.113549.1.9.14";
	private static final String SUBJECT_ALT_NAME = "2.5.29.17";

	private final AsnSequence requestInfo;
	private final AlgorithmIdentifier signatureAlgorithm;
	private byte[] signature;

	/**
	 * Parses a CSR.
	 *
	 * @param der the DER encoded CertificationRequest
	 * @throws ParseException if the bytes are no CSR
	 */
	public CsrParser(byte[] der) throws ParseException {
		AsnSequence request = (AsnSequence) Asn1Parser.parse(der);
		requestInfo = (AsnSequence) request.get(0);
		signatureAlgorithm = new AlgorithmIdentifier((AsnSequence) request.get(1));
		signature = ((BitStringValue) request.get(2)).getContent();
	}

	/**
	 * Starts a CSR to sign with RSA and the given hash.
	 *
	 * @param modulus the modulus of the public key, big-endian
	 * @param exponent the public exponent, big-endian
	 */
	public CsrParser(DistinguishedName subject, HashAlgorithm hash, byte[] modulus, byte[] exponent) {
		AsnSequence rsaKey = new AsnSequence(true);
		rsaKey.add(new Asn1Integer(new BigInteger(1, modulus)));
		rsaKey.add(new Asn1Integer(new BigInteger(1, exponent)));
		AsnSequence keyInfo = new AsnSequence(true);
		keyInfo.add(new AlgorithmIdentifier(Asn1ObjectId.of(RSA_ENCRYPTION), Asn1Null.INSTANCE));
		keyInfo.add(new BitStringValue((byte) 0, rsaKey.getEncoded()));
		requestInfo = new AsnSequence(true);
		requestInfo.add(new Asn1Integer(BigInteger.ZERO));
		requestInfo.add(subject);
		requestInfo.add(keyInfo);
		requestInfo.add(new Asn1TaggedObject(new AsnSequence(false), 0, true));
		signatureAlgorithm = new AlgorithmIdentifier(hash.getSignatureAlgorithmId(), Asn1Null.INSTANCE);
	}

	/**
	 * Requests a subjectAltName extension holding the names of the given extension.
	 */
	public void setSubjectAlternativeNames(SemanticsInformation names) {
		AsnSequence extension = new AsnSequence(true);
		extension.add(Asn1ObjectId.of(SUBJECT_ALT_NAME));
		try {
			extension.add(new Asn1OctetString(names.value.getEncoded()));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode the subject alternative names: " + e.getMessage(), e);
		}
		AsnSequence extensions = new AsnSequence(true);
		extensions.add(extension);
		AsnSequence values = new AsnSequence(false);
		values.add(extensions);
		AsnSequence attribute = new AsnSequence(true);
		attribute.add(Asn1ObjectId.of(EXTENSION_REQUEST));
		attribute.add(values);
		AsnSequence attributes = new AsnSequence(false);
		attributes.add(attribute);
		requestInfo.set(new Asn1TaggedObject(attributes, 0, true), 3);
	}

	/** @return the DER encoded CertificationRequestInfo, the bytes to sign */
	public byte[] getTbsBytes() {
		return requestInfo.getEncoded();
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/** @return the DER encoded CertificationRequest */
	public byte[] getEncoded() {
		AsnSequence request = new AsnSequence(true);
		request.add(requestInfo);
		request.add(signatureAlgorithm);
		request.add(new BitStringValue((byte) 0, signature));
		return request.getEncoded();
	}

	/** @return the subject name of the request */
	public DistinguishedName getSubject() {
		return new DistinguishedName((AsnSequence) requestInfo.get(1));
	}

	/** @return the RSA public key of the request */
	public java.security.interfaces.RSAPublicKey getPublicKey() throws java.security.GeneralSecurityException, IOException {
		return (java.security.interfaces.RSAPublicKey) java.security.KeyFactory.getInstance("RSA")
				.generatePublic(new java.security.spec.X509EncodedKeySpec(requestInfo.get(2).getEncoded()));
	}

	/** @return whether the request is signed, with RSA and SHA-1 or SHA-2, by the key it holds */
	public boolean verifySignature() {
		String algorithm = SIGNATURE_ALGORITHMS.get(signatureAlgorithm.getAlgorithm().getIdString());
		try {
			java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
			verifier.initVerify(getPublicKey());
			verifier.update(getTbsBytes());
			return verifier.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static final java.util.Map<String, String> SIGNATURE_ALGORITHMS = java.util.Map.of(
			"1.2.840.113549.1.1.5", "SHA1withRSA", "1.2.840.113549.1.1.11", "SHA256withRSA",
			"1.2.840.113549.1.1.12", "SHA384withRSA", "1.2.840.113549.1.1.13", "SHA512withRSA");

	/** @return the subject of the request */
	public CertificateInfo parse() {
		return new CertificateInfo(new DistinguishedName((AsnSequence) requestInfo.get(1)).getCanonical());
	}

	@Override
	public String toString() {
		return "CSR of " + parse().getSubjectName() + ", signature algorithm "
				+ signatureAlgorithm.getAlgorithm().getIdString();
	}
}
