package seltato;

import java.io.IOException;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

    private Proxy proxy;
    private CertificateParser[] certStore = new CertificateParser[0];
    private OcspResponseCache revocationStore;
    private CertificateParser[] trustAnchors = new CertificateParser[0];
    private int timeoutSeconds;

    public OcspValidator() {
    }

    /**
     * A validator that also asks the responders that the certificates name.
     *
     * @param proxy the proxy of the requests, null to connect directly
     * @param certStore certificates of delegated responders beside those that the answers hold
     * @param revocationStore the answers had before, by request; answers fetched are added; may be null
     * @param trustAnchors responders whose answers are trusted as they are (RFC 6960 4.2.2.2, local configuration)
     * @param timeoutSeconds the time to connect and to read the answer
     */
    public OcspValidator(Proxy proxy, CertificateParser[] certStore, OcspResponseCache revocationStore, CertificateParser[] trustAnchors,
            int timeoutSeconds) {
        this.proxy = proxy;
        this.certStore = certStore;
        this.revocationStore = revocationStore;
        this.trustAnchors = trustAnchors;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Takes the answer stored for the request of the certificate's status, else asks the OCSP responders that the
     * certificate names in its authority information access, and checks the answer as
     * {@link #validate(Certificate, CertificateParser, OcspBasicResponse, OcspResponse, CertificateChainValidator, List, boolean)}.
     *
     * @param store whether an answer fetched that passes the checks is added to the revocation store
     * @param storedOnly whether only stored answers are taken, without asking a responder
     * @throws ServiceException with code 316 if the certificate names no responder, 313 if no responder answers
     */
    public void validate(Certificate cert, CertificateParser issuer, boolean store, OcspResponse response, List<String> warnings,
            boolean storedOnly, CertificateChainValidator cv) throws ServiceException {
        byte[] request = buildRequest(cert, issuer);
        byte[] answer = revocationStore == null ? null : revocationStore.sendRequest(request);
        boolean online = false;
        if (answer == null && !storedOnly) {
            List<String> urls = new ArrayList<>();
            CertExtension[] aia = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_INFO_ACCESS));
            for (CertExtension extension : aia == null ? new CertExtension[0] : aia) {
                if (extension instanceof AuthorityInfoAccess) {
                    urls.addAll(((AuthorityInfoAccess) extension).getOcspUrls());
                }
            }
            if (urls.isEmpty()) {
                throw new ServiceException(316, "The certificate with SN=" + cert.getSerialNumber() + " names no OCSP responder.");
            }
            for (int i = 0; i < urls.size() && answer == null; i++) {
                try {
                    answer = new OcspPostBase(urls.get(i), timeoutSeconds, null, request, "application/ocsp-request", proxy).send(false);
                    online = true;
                } catch (IOException e) {
                    Log.warn("The OCSP responder " + urls.get(i) + " does not answer: " + e.getMessage());
                }
            }
        }
        if (answer == null) {
            throw new ServiceException(313, "No OCSP answer for the certificate with SN=" + cert.getSerialNumber());
        }
        try {
            response.parseResponse(answer);
            validate(cert, issuer, response.getBasicResponse(), response, cv, warnings, online);
            if (store && online && revocationStore != null) {
                revocationStore.cacheOcspResponse(request, answer);
            }
        } catch (ParseException e) {
            throw new ServiceException("The OCSP answer cannot be read: " + e.getMessage());
        }
    }

    /** An OCSPRequest (RFC 6960 4.1.1) for the certificate, its CertID hashed with SHA-1. */
    private static byte[] buildRequest(Certificate cert, CertificateParser issuer) throws ServiceException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            AsnSequence reqCert = new AsnSequence(true);
            reqCert.add(new AlgorithmIdentifier(Asn1ObjectId.of("1.3.14.3.2.26"), Asn1Null.INSTANCE));
            reqCert.add(new Asn1OctetString(sha1.digest(issuer.getSubject().getEncoded())));
            reqCert.add(new Asn1OctetString(sha1.digest(issuer.getPublicKeyBytes())));
            reqCert.add(new Asn1Integer(cert.getSerialNumber()));
            AsnSequence req = new AsnSequence(true);
            req.add(reqCert);
            AsnSequence requestList = new AsnSequence(true);
            requestList.add(req);
            AsnSequence tbs = new AsnSequence(true);
            tbs.add(requestList);
            AsnSequence ocspRequest = new AsnSequence(true);
            ocspRequest.add(tbs);
            return ocspRequest.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException("SHA-1 is not available: " + e.getMessage());
        }
    }

    /**
     * @param cert the certificate whose status is checked
     * @param issuer the certificate of its issuer
     * @param basic the OCSP response
     * @param response receives the status found; its cache time is the time checked, now if unset
     * @param cv validates the chain of a delegated responder's certificate, may be null
     * @param warnings receives the notes on the response besides its warnings, may be null
     * @param online whether the response was fetched just now; one fetched earlier may be older than the time checked
     * @throws ServiceException with code 308 if the certificate is revoked, without a code if the response does not
     *         show a good status or its next update passed before the time checked and before now
     */
    public void validate(Certificate cert, CertificateParser issuer, OcspBasicResponse basic, OcspResponse response,
            CertificateChainValidator cv, List<String> warnings, boolean online) throws ServiceException, ParseException {
        Date at = response.getCacheTime() == null ? new Date() : response.getCacheTime();
        List<String> notes = warnings == null ? new ArrayList<>() : warnings;
        OcspSingleStatus status = findStatus(cert, issuer, basic);
        if (status == null) {
            throw new ServiceException("The OCSP response does not answer for the certificate with SN=" + cert.getSerialNumber());
        }
        if (!basic.verifySignature(issuer) && !signedByResponder(basic, certStore, issuer, cv, at, notes) && !signedByTrustedResponder(basic)) {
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
        } else if (status.getNextUpdate() != null && status.getNextUpdate().before(at) && status.getNextUpdate().before(new Date())) {
            throw new ServiceException("The OCSP response for the certificate with SN=" + cert.getSerialNumber() + " expired on " + status.getNextUpdate());
        }
        response.setWarnings(notes);
    }

    private boolean signedByTrustedResponder(OcspBasicResponse basic) throws ParseException {
        for (CertificateParser responder : trustAnchors) {
            if (basic.verifySignature(responder)) {
                return true;
            }
        }
        return false;
    }

    private static OcspSingleStatus findStatus(Certificate cert, CertificateParser issuer, OcspBasicResponse basic) {
        for (OcspSingleStatus status : basic.getResponses()) {
            OcspCertId id = status.getCertId();
            if (id == null || !id.getSerialNumber().equals(cert.getSerialNumber())) {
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
            } catch (UnsupportedAlgorithmException e) {
                Log.warn("Unknown hash algorithm in an OCSP CertID: " + e.getMessage());
            }
        }
        return null;
    }

    private static boolean signedByResponder(OcspBasicResponse basic, CertificateParser[] known, CertificateParser issuer, CertificateChainValidator cv,
            Date at, List<String> notes) throws ParseException {
        List<CertificateParser> responders = new ArrayList<>(java.util.Arrays.asList(basic.getCertificates()));
        responders.addAll(java.util.Arrays.asList(known));
        for (CertificateParser responder : responders) {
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
