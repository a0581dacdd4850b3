package seltato;

import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks an OCSP response for a certificate (RFC 6960): it answers for the certificate, is signed by the issuer or by
 * a responder that the issuer certified for OCSP signing, and does not report the certificate revoked at the time
 * checked.
 */
public class OcspValidator {

    /**
     * @param cert the certificate whose status is checked
     * @param issuer the certificate of its issuer
     * @param basic the OCSP response
     * @param response receives the status found; its cache time is the time checked, now if unset
     * @param cv validates the chain of a delegated responder's certificate, may be null
     * @param warnings receives the notes on the response besides its warnings, may be null
     * @param online whether the response was fetched just now; one fetched earlier may be older than the time checked
     * @throws ServiceException with code 308 if the certificate is revoked, without a code if the response does not
     *         show a good status
     */
    public void validate(Certificate cert, CertificateParser issuer, OcspBasicResponse basic, OcspResponse response,
            CertificateChainValidator cv, List<String> warnings, boolean online) throws ServiceException, ParseException {
        Date at = response.getCacheTime() == null ? new Date() : response.getCacheTime();
        List<String> notes = warnings == null ? new ArrayList<>() : warnings;
        OcspSingleStatus status = findStatus(cert, issuer, basic);
        if (status == null) {
            throw new ServiceException("The OCSP response does not answer for the certificate with SN=" + cert.getSerialNumber());
        }
        if (!basic.verifySignature(issuer) && !signedByResponder(basic, issuer, cv, at, notes)) {
            throw new ServiceException("The OCSP response is not signed by the issuer or a responder it certified");
        }
        response.setVerified(true);
        response.setCertStatus(status.getCertStatus());
        response.setRevocationReason(status.getRevocationReason());
        if (online && status.getThisUpdate() != null && status.getThisUpdate().after(new Date())) {
            notes.add("The OCSP response was produced in the future: " + status.getThisUpdate());
        }
        if (status.getCertStatus() == OcspSingleStatus.REVOKED) {
            if (status.getRevocationTime() == null || !status.getRevocationTime().after(at)) {
                throw new ServiceException(308, "The certificate with SN=" + cert.getSerialNumber() + " was revoked on " + status.getRevocationTime());
            }
            notes.add("The certificate was revoked on " + status.getRevocationTime() + ", after " + at);
        } else if (status.getCertStatus() != OcspSingleStatus.GOOD) {
            throw new ServiceException("The OCSP responder does not know the certificate with SN=" + cert.getSerialNumber());
        }
        response.setWarnings(notes);
    }

    private static OcspSingleStatus findStatus(Certificate cert, CertificateParser issuer, OcspBasicResponse basic) {
        for (OcspSingleStatus status : basic.getResponses()) {
            OcspCertId id = status.getCertId();
            if (!id.getSerialNumber().equals(cert.getSerialNumber())) {
                continue;
            }
            try {
                HashAlgorithm hash = CertificateVerifierFactory.create(id.getHashAlgorithm().getAlgorithm());
                hash.update(issuer.getSubject().getEncoded());
                byte[] nameHash = hash.digest();
                hash.reset();
                hash.update(issuer.getPublicKeyBytes());
                if (MessageDigest.isEqual(nameHash, id.getIssuerNameHash()) && MessageDigest.isEqual(hash.digest(), id.getIssuerKeyHash())) {
                    return status;
                }
            } catch (CertificateException2 e) {
                Log.warn("Unknown hash algorithm in an OCSP CertID: " + e.getMessage());
            }
        }
        return null;
    }

    private static boolean signedByResponder(OcspBasicResponse basic, CertificateParser issuer, CertificateChainValidator cv,
            Date at, List<String> notes) throws ParseException {
        for (CertificateParser responder : basic.getCertificates()) {
            CertExtension[] eku = responder.getExtensions(Asn1ObjectId.of(Asn1ObjectId.EXTENDED_KEY_USAGE));
            boolean ocspSigning = false;
            if (eku != null) {
                for (CertExtension extension : eku) {
                    for (Asn1Object purpose : (AsnSequence) extension.value) {
                        ocspSigning |= ((Asn1ObjectId) purpose).matches(Asn1ObjectId.ID_KP_OCSP_SIGNING);
                    }
                }
            }
            if (ocspSigning && responder.isSignedBy(issuer) && basic.verifySignature(responder)) {
                if (cv != null && cv.validateCertificatePath(responder, at, notes, null, null, null, true, true, false, Boolean.TRUE, false) != 1) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
