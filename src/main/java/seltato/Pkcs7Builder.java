package seltato;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Builds a PKCS#7 certificate bundle (.p7b): a ContentInfo holding a SignedData without content
 * and signers whose certificates field carries the added certificates in their order.
 */
public class Pkcs7Builder {

	private static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
	private static final String DATA = "1.2.840.113549.1.7.1";

	private final AsnSequence certificates = new AsnSequence(false);

	public void addCertificate(Certificate certificate) {
		certificates.add(certificate);
	}

	/**
	 * @return the DER encoded ContentInfo
	 */
	public byte[] getEncoded() throws IOException {
		AsnSequence encapContent = new AsnSequence(true);
		encapContent.add(Asn1ObjectId.of(DATA));
		AsnSequence signedData = new AsnSequence(true);
		signedData.add(new Asn1Integer(BigInteger.ONE));
		signedData.add(new AsnSequence(false));
		signedData.add(encapContent);
		signedData.add(new Asn1TaggedObject(certificates, 0, true));
		signedData.add(new AsnSequence(false));
		AsnSequence contentInfo = new AsnSequence(true);
		contentInfo.add(Asn1ObjectId.of(SIGNED_DATA));
		contentInfo.add(new Asn1TaggedObject(signedData, 0, false));
		return contentInfo.getEncoded();
	}
}
