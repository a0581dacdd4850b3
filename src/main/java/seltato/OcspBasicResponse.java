package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An OCSP response (RFC 6960): OCSPResponse ::= SEQUENCE { responseStatus ENUMERATED, responseBytes [0] EXPLICIT
 * SEQUENCE { responseType, response OCTET STRING } OPTIONAL }, whose response is the BasicOCSPResponse ::= SEQUENCE {
 * tbsResponseData, signatureAlgorithm, signature BIT STRING, certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }.
 * A BasicOCSPResponse without the envelope, as signatures embed it, is read as well.
 */
public class OcspBasicResponse {

    public static final int SUCCESSFUL = 0;
    public static final int MALFORMED_REQUEST = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int TRY_LATER = 3;
    public static final int SIG_REQUIRED = 5;
    public static final int UNAUTHORIZED = 6;

    private static final String BASIC = "1.3.6.1.5.5.7.48.1.1";

    private final int status;
    private AsnSequence tbs;
    private AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;
    private final List<CertificateParser> certificates = new ArrayList<>();
    private Date producedAt;
    private OcspSingleStatus[] responses = new OcspSingleStatus[0];

    /**
     * A response without content that reports an error status, such as {@link #MALFORMED_REQUEST}.
     */
    public OcspBasicResponse(int status) {
        this.status = status;
    }

    /**
     * Builds the unsigned response data; {@link #setSignature(byte[])} adds the signature over {@link #getTbsBytes()}.
     *
     * @param responderCert identifies the responder by its key hash and goes into the certs field
     * @param pss RSASSA-PSS instead of PKCS#1 v1.5 for an RSA key
     * @param chain further certificates for the certs field, may be null
     * @param nonce the nonce extension value of the request, may be null
     * @param hash the hash of the signature
     */
    public OcspBasicResponse(CertificateParser responderCert, boolean pss, Date producedAt, CertificateParser[] chain,
            OcspSingleStatus[] responses, Asn1OctetString nonce, HashAlgorithm hash) throws ParseException {
        this.status = SUCCESSFUL;
        this.producedAt = producedAt;
        this.responses = responses;
        signatureAlgorithm = AlgorithmIdentifier.forSignature(
                responderCert.getCertificate().getPublicKey().getAlgorithm(), hash, pss);
        certificates.add(responderCert);
        if (chain != null) {
            certificates.addAll(List.of(chain));
        }
        CipherDigest keyHash = new CipherDigest();
        keyHash.update(responderCert.getPublicKeyBytes());
        tbs = new AsnSequence(true);
        tbs.add(new Asn1TaggedObject(new Asn1OctetString(keyHash.digest()), 2, false));
        tbs.add(new ASNGeneralizedTime(producedAt, false));
        AsnSequence list = new AsnSequence(true);
        for (OcspSingleStatus single : responses) {
            list.add(single.toSequence());
        }
        tbs.add(list);
        if (nonce != null) {
            AsnSequence extension = new AsnSequence(true);
            extension.add(Asn1ObjectId.of(Asn1ObjectId.OCSP_NONCE));
            extension.add(nonce);
            AsnSequence extensions = new AsnSequence(true);
            extensions.add(extension);
            tbs.add(new Asn1TaggedObject(extensions, 1, false));
        }
    }

    /**
     * Reads an OCSPResponse or a BasicOCSPResponse.
     */
    public OcspBasicResponse(byte[] der) throws IOException, ParseException {
        try {
            AsnSequence seq = (AsnSequence) Asn1Parser.parse(der);
            if (seq.get(0) instanceof Asn1Integer) {
                status = ((Asn1Integer) seq.get(0)).getValue().intValue();
                if (seq.size() < 2) {
                    // the single status that readers take first: unknown, for no certificate
                    responses = new OcspSingleStatus[] { new OcspSingleStatus() };
                    return;
                }
                AsnSequence responseBytes = (AsnSequence) ((Asn1TaggedObject) seq.get(1)).getObject();
                if (!BASIC.equals(((Asn1ObjectId) responseBytes.get(0)).getIdString())) {
                    throw new ParseException("Not a basic OCSP response: " + responseBytes.get(0), 0);
                }
                seq = (AsnSequence) Asn1Parser.parse(((Asn1OctetString) responseBytes.get(1)).getOctets());
            } else {
                status = SUCCESSFUL;
            }
            tbs = (AsnSequence) seq.get(0);
            signatureAlgorithm = new AlgorithmIdentifier((AsnSequence) seq.get(1));
            signature = ((BitStringValue) seq.get(2)).getContent();
            if (seq.size() > 3) {
                for (Asn1Object cert : (AsnSequence) ((Asn1TaggedObject) seq.get(3)).getObject()) {
                    certificates.add(new CertificateParser((AsnSequence) cert));
                }
            }
            int i = tbs.get(0) instanceof Asn1TaggedObject && ((Asn1TaggedObject) tbs.get(0)).getTag() == 0 ? 2 : 1;
            producedAt = ((ASNGeneralizedTime) tbs.get(i)).getDate();
            AsnSequence list = (AsnSequence) tbs.get(i + 1);
            responses = new OcspSingleStatus[list.size()];
            for (int j = 0; j < responses.length; j++) {
                responses[j] = new OcspSingleStatus((AsnSequence) list.get(j));
            }
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid OCSP response: " + e, 0);
        }
    }

    public int getStatus() {
        return status;
    }

    public Date getProducedAt() {
        return producedAt;
    }

    public OcspSingleStatus[] getResponses() {
        return responses;
    }

    /**
     * Returns the certificates of the certs field, the responder's first.
     */
    public CertificateParser[] getCertificates() {
        return certificates.toArray(new CertificateParser[0]);
    }

    /**
     * Returns the DER encoding of the ResponseData, which the signature covers.
     */
    public byte[] getTbsBytes() {
        return tbs.getEncoded();
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Checks the signature with the key of signer or, for null, of the first certificate of the response.
     */
    public boolean verifySignature(CertificateParser signer) throws ParseException {
        if (signer == null) {
            if (certificates.isEmpty()) {
                return false;
            }
            signer = certificates.get(0);
        }
        PublicKey key = signer.getCertificate().getPublicKey();
        return tbs != null && signature != null && signatureAlgorithm.verifySignature(key, getTbsBytes(), signature);
    }

    /**
     * Returns the DER encoding of the complete OCSPResponse.
     */
    public byte[] getEncoded() {
        AsnSequence response = new AsnSequence(true);
        response.add(new ASNEnumerated(BigInteger.valueOf(status)));
        if (tbs != null) {
            AsnSequence basic = new AsnSequence(true);
            basic.add(tbs);
            basic.add(signatureAlgorithm);
            basic.add(new BitStringValue((byte) 0, signature));
            if (!certificates.isEmpty()) {
                AsnSequence certs = new AsnSequence(true);
                certificates.forEach(certs::add);
                basic.add(new Asn1TaggedObject(certs, 0, false));
            }
            AsnSequence responseBytes = new AsnSequence(true);
            responseBytes.add(Asn1ObjectId.of(BASIC));
            responseBytes.add(new Asn1OctetString(basic.getEncoded()));
            response.add(new Asn1TaggedObject(responseBytes, 0, false));
        }
        return response.getEncoded();
    }
}
