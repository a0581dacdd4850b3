package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificates of a PKCS#7 certificate bundle (.p7b), a ContentInfo holding a SignedData
 * whose certificates field carries them.
 */
public class P7bCertificates {

	private final List<CertificateParser> certificates = new ArrayList<CertificateParser>();

	/**
	 * @param der the DER encoded ContentInfo
	 * @throws ParseException if the bytes are no PKCS#7 SignedData
	 * @throws IOException if reading fails
	 */
	public P7bCertificates(byte[] der) throws ParseException, IOException {
		AsnSequence contentInfo = (AsnSequence) Asn1Parser.parse(new ByteArrayInputStream(der));
		AsnSequence signedData = (AsnSequence) ((Asn1TaggedObject) contentInfo.get(1)).getObject();
		for (int i = 3; i < signedData.size(); i++) {
			Asn1Object element = signedData.get(i);
			if (element instanceof Asn1TaggedObject && 0 == ((Asn1TaggedObject) element).getTag()) {
				AsnSequence certSet = (AsnSequence) ((Asn1TaggedObject) element).parseAs(17);
				for (int j = 0; j < certSet.size(); j++) {
					certificates.add(new CertificateParser((AsnSequence) certSet.get(j)));
				}
			}
		}
	}

	/**
	 * @param from index of the first certificate to return
	 * @return the certificates of the bundle from that index on, in the order they are stored
	 */
	public CertificateParser[] getCertificates(int from) {
		return certificates.subList(Math.min(from, certificates.size()), certificates.size())
				.toArray(new CertificateParser[0]);
	}
}
