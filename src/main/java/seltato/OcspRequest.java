package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parsed OCSP request (OCSPRequest of RFC 6960): the CertIDs of its single requests and the
 * request extensions that the responder reads, the nonce and the Common PKI RetrieveIfAllowed
 * flag asking for the certificate in the response.
 */
public class OcspRequest {

	/** Content octets of the OID 1.3.36.8.3.14 (RetrieveIfAllowed). */
	private static final byte[] RETRIEVE_IF_ALLOWED = { 0x2B, 0x24, 0x08, 0x03, 0x0E };

	private final List<OcspCertId> certIds = new ArrayList<OcspCertId>();
	private Asn1OctetString nonce;
	private boolean certificateRetrievalRequested;

	/**
	 * @param in the DER encoded OCSPRequest
	 * @throws ParseException if the bytes are no OCSP request
	 * @throws IOException if reading fails
	 */
	public OcspRequest(InputStream in) throws ParseException, IOException {
		AsnSequence ocspRequest = (AsnSequence) Asn1Parser.parse(in);
		AsnSequence tbsRequest = (AsnSequence) ocspRequest.get(0);
		for (int i = 0; i < tbsRequest.size(); i++) {
			Asn1Object element = tbsRequest.get(i);
			if (element instanceof AsnSequence) {
				// requestList
				AsnSequence requestList = (AsnSequence) element;
				for (int j = 0; j < requestList.size(); j++) {
					AsnSequence reqCert = (AsnSequence) ((AsnSequence) requestList.get(j)).get(0);
					certIds.add(new OcspCertId(new AlgorithmIdentifier((AsnSequence) reqCert.get(0)),
							((Asn1OctetString) reqCert.get(1)).getValue(),
							((Asn1OctetString) reqCert.get(2)).getValue(),
							((Asn1Integer) reqCert.get(3)).getValue()));
				}
			} else if (2 == ((Asn1TaggedObject) element).getTag()) {
				readExtensions((AsnSequence) ((Asn1TaggedObject) element).getObject());
			}
		}
	}

	private void readExtensions(AsnSequence extensions) throws IOException {
		for (int i = 0; i < extensions.size(); i++) {
			AsnSequence extension = (AsnSequence) extensions.get(i);
			Asn1ObjectId oid = (Asn1ObjectId) extension.get(0);
			Asn1OctetString value = (Asn1OctetString) extension.get(extension.size() - 1);
			if (oid.matches(Asn1ObjectId.OCSP_NONCE)) {
				nonce = value;
			} else if (Arrays.equals(RETRIEVE_IF_ALLOWED, oid.getContent())) {
				// RetrieveIfAllowed ::= BOOLEAN, DER TRUE is 01 01 FF
				byte[] flag = value.getValue();
				certificateRetrievalRequested = flag.length == 3 && flag[2] != 0;
			}
		}
	}

	/**
	 * @return the value of the nonce extension or null
	 */
	public Asn1OctetString getNonceExtension() {
		return nonce;
	}

	public boolean isCertificateRetrievalRequested() {
		return certificateRetrievalRequested;
	}

	public int getRequestCount() {
		return certIds.size();
	}

	public OcspCertId getCertId(int index) {
		return certIds.get(index);
	}
}
