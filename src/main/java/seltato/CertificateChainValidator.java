package seltato;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * An object of this type takes a Certificate object and checks it's
 * certificate chain and optionally validity period.
 *
 */
public class CertificateChainValidator {
    private KeyUsageUtils caCertsAndInfo;

    /**
     * Taken at construction and used only as the start of the hasTimedOut interval.
     */
    private long creationTime = System.currentTimeMillis();

    /**
     * Create a CertificateChainValidator object for a given set of caCertsAndInfo.
     * @param caCertsAndInfo set of caCertsAndInfo in the scope of the validation
     */
    public CertificateChainValidator(KeyUsageUtils caCertsAndInfo) {
        // A validator cannot exist without a CA store. Null fails here with a NullPointerException
        // rather than later.
        Objects.requireNonNull(caCertsAndInfo, "Cannot create a certificate chain validator without caCertsAndInfo");

        this.caCertsAndInfo = caCertsAndInfo;
    }

    /**
     * Passes the given trust anchors to the CA certificate manager.
     * @param caCertificates The trust anchors to use as trusted root CA certificates for the validation of certificates.
     */
    public void addTrustAnchors(CertificateParser[] caCertificates) {
        caCertsAndInfo.setTrustAnchors(caCertificates);
    }

    /**
     * Get the CA certificate and info manager used by the certificate chain validator.
     * @return The CA certificate and info manager used by the certificate chain validator.
     */
    public KeyUsageUtils getCaCertsAndInfo() {
        return caCertsAndInfo;
    }

    /**
     * Find all CA certificates that could potentially be the issuer certificate of the given certificate.
     * @param issuerDN          Distinguished name of the issuer.
     * @param akid              AuthorityKeyIdentifier with values for comparison with potential issuer certs.
     * @return CA certificates that may be the issuer certificate.
     */
    public CertificateParser[] collectIssuerCertificates(DistinguishedName issuerDN, AuthorityKeyIdentifier akid) {

        // Check authorityKeyIdentifier
        byte[] keyId = null;
        DistinguishedName authKeyIssuer = null;
        // Returns the union of three lookups. The first uses the issuer name and serial number
        // from the authority key identifier, the second the issuer DN with the key identifier, and
        // the third the issuer DN alone. Duplicates are removed by certificate equality. The
        // result is never null but may be empty.
        BigInteger authKeySerial = null;
        if (null != akid) {
            keyId = akid.getKeyIdentifier();
            authKeyIssuer = akid.getAuthorityCertIssuer();
            authKeySerial = akid.getAuthorityCertSerialNumber();
        }

        CertificateParser[] authIssuerCands = null;

        if ((null != authKeyIssuer) && (null != authKeySerial)) {
            // The serial is keyed by its BigInteger two's-complement bytes. For example, serial
            // 128 becomes the bytes 0x00 0x80.
            IssuerKey authIssuerKey = new IssuerKey(authKeyIssuer, authKeySerial.toByteArray());
            authIssuerCands = caCertsAndInfo.findCertificates(authIssuerKey);
        }

        CertificateParser[] issuerCands2 = null;

        if (null != keyId) {
            IssuerKey issuerKey = new IssuerKey(issuerDN, keyId);
            issuerCands2 = caCertsAndInfo.findCertificates(issuerKey);
        }

        // Check name only
        IssuerKey issuerKey = new IssuerKey(issuerDN, null);
        CertificateParser[] issuerCands1 = caCertsAndInfo.findCertificates(issuerKey);

        // Uniquify
        HashSet<CertificateParser> certs = new HashSet<>();
        if (null != authIssuerCands) certs.addAll(Arrays.asList(authIssuerCands));
        if (null != issuerCands2) certs.addAll(Arrays.asList(issuerCands2));
        if (null != issuerCands1) certs.addAll(Arrays.asList(issuerCands1));

        return certs.toArray(new CertificateParser[0]);
    }

    /**
     * Overloaded variant of validateCertificateWithResults(Certificate, Date, List, List, List, List, boolean, boolean, boolean, boolean)
     * with only the basic parameters.
     * @see #validateCertificateWithResults(Certificate, Date, List, List, List, List, boolean, boolean, boolean, boolean)
     *
     */
    public int validateCertificate(Certificate cert, Date testDate, List<String> failReasons, List<String> failedCertificateIds,
                                   boolean skipNotFlagged, boolean skipNoAdditionalExt,
                                   boolean requestQualified, boolean requestSignature) {
        return validateCertificateWithResults(cert, testDate, failReasons, failedCertificateIds, null, null,
                skipNotFlagged, skipNoAdditionalExt, requestQualified, requestSignature);
    }

    /**
     * Validates the chain of an attribute certificate as validateCertificatePath does, with 'skipQualifiedCheck=null';
     * the checks of end certificates apply to public key certificates only.
     */
    public int validateAttributeCertificate(AttributeCertificate cert, Date testDate, List<String> failReasons,
                                            List<String> failedCertificateIds, List<Certificate> failedCerts,
                                            List<VerificationMessage> allUsedCertificates, boolean skipNotFlagged,
                                            boolean skipNoAdditionalExt, boolean requestQualified,
                                            boolean requestSignature) {
        return validateCertificatePath(cert, testDate, failReasons, failedCertificateIds, failedCerts, allUsedCertificates,
                skipNotFlagged, skipNoAdditionalExt, requestQualified, null, requestSignature);
    }

    /**
     * Overloaded variant of validateCertificatePath(Certificate, Date, List, List, List, List, boolean, boolean, boolean, Boolean, boolean)
     * with 'skipQualifiedCheck=null'.
     * @see #validateCertificatePath(Certificate, Date, List, List, List, List, boolean, boolean, boolean, Boolean, boolean)
     */
    public int validateCertificateWithResults(Certificate cert, Date testDate, List<String> failReasons,
                                              List<String> failedCertificateIds, List<Certificate> failedCerts,
                                              List<VerificationMessage> allUsedCertificates,
                                              boolean skipNotFlagged, boolean skipNoAdditionalExt,
                                              boolean requestQualified, boolean requestSignature) {
        return validateCertificatePath(cert, testDate, failReasons, failedCertificateIds, failedCerts, allUsedCertificates,
                skipNotFlagged, skipNoAdditionalExt, requestQualified, null, requestSignature);
    }

    /**
     * Verifies a certificate against the stored caCertsAndInfo/certificates.
     * Checks signatures and validity period.
     * @param cert
     *            A Certificate object.
     * @param testDate
     *            Date that specifies the point in time at which the caCertsAndInfo/certificates used for verification should be
     *            valid. If null, a certificate's validity period is not checked.
     * @param failReasons
     *            A list to which error messages from the validation are appended, used as out parameter to deliver
     *            detailed information if validation fails. Can be null.
     * @param failedCertificateIds
     *            A list to which the identifiers of failed certificates are appended, used as out parameter to deliver
     *            detailed information if validation fails. Can be null.
     * @param failedCerts          A list to which failed certificates are appended, used as out parameter.
     * @param allUsedCertificates  If not null, receives information about the checked certificates and the validation steps.
     * @param skipNotFlagged       If true, then this method does not enforce the "not flagged" attribute.
     * @param skipNoAdditionalExt  If true, then this method does not enforce the "no additional extension" attribute.
     * @param requestQualified     If true, then this method enforces that the certificate is qualified,
     *                             unless skipQualifiedCheck is true.
     * @param skipQualifiedCheck   If true, the qualifiedness is not enforced. Can be null.
     * @param requestSignature     If true, then this method enforces that the private key of the signature certificate is on a qualified signature creation device.
     *
     * @return 1 if the certificate chain could be validated up to a trust anchor, -1 if an issuer certificate is missing,
     *         -2 if the issuer belongs to a trustcenter that is not trusted, -3 otherwise.
     */
    public int validateCertificatePath(Certificate cert, Date testDate, List<String> failReasons,
                                       List<String> failedCertificateIds, List<Certificate> failedCerts,
                                       List<VerificationMessage> allUsedCertificates, boolean skipNotFlagged,
                                       boolean skipNoAdditionalExt, boolean requestQualified,
                                       Boolean skipQualifiedCheck, boolean requestSignature) {
        String certDescr = describeCertificate(cert, allUsedCertificates) ;

        // Check test date
        if (testDate != null) {
            Date startDate = cert.getNotBefore();
            // check revocation date
            Date endDate = getRevocationAdjustedDate(cert);
            // Entries 1, 2 and 3 record the validity start, end and tested date, in that order.
            if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(1, startDate));
            if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(2, endDate));
            if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(3, testDate));

            // Only the end certificate is checked against testDate. Issuers are checked against
            // the end certificate's issuing date instead. The end date is cut short by an earlier
            // revocation, and both bounds count as valid.
            if (testDate.after(endDate) || testDate.before(startDate)) {
                String errMsg = ButtonTexts.format(90000100, new String[]{certDescr, "" + startDate, "" + endDate, "" + testDate});
                if (null != failReasons) failReasons.add(errMsg);
                if (null != failedCertificateIds) failedCertificateIds.add(cert.toString());
                if (null != failedCerts) failedCerts.add(cert);
                if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(6000));
                return -3;
            } else {
                if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(5));
            }

        }

        Certificate subject = cert;
        Long idOfCa = null;
        Certificate trustAnchor = null;

        try {
            // Build inner list of used certificates.
            // This is necessary since there may be several potential issuer certificates and we must only add successfully validated certs.
            ArrayList<VerificationMessage> issCertTree = null;

            boolean firstRun = true;
            int pathLen0 = 0;
            for (; ; ) {
                // Get subject cert descr.
                // Only the first certificate's description is added here, later ones are added with the issuer's tree.
                certDescr = describeCertificate(subject, firstRun ? null : allUsedCertificates);

                if (null != issCertTree) {
                    CollectionHelpers.addAllTo(issCertTree, allUsedCertificates);
                }


                // The flag, extension, qualified and signature-device checks apply only to the end
                // certificate, never to CA certificates further up the chain.
                if (!skipNotFlagged && firstRun && subject instanceof CertificateParser) {
                    if (!checkNotFlagged((CertificateParser) subject, certDescr, failedCertificateIds, failedCerts, failReasons, allUsedCertificates)) {
                        return -3;
                    }
                }

                if (!skipNoAdditionalExt && firstRun && subject instanceof CertificateParser) {
                    if (!checkNoAdditionalExtension((CertificateParser) subject, certDescr, failedCertificateIds, failedCerts, failReasons, allUsedCertificates)) {
                        return -3;
                    }
                }

                boolean verifyQualified = requestQualified && (null == skipQualifiedCheck || !skipQualifiedCheck);
                if (verifyQualified && firstRun && subject instanceof CertificateParser) {
                    if (!checkQualified((CertificateParser) subject, certDescr, failedCertificateIds, failedCerts, failReasons, allUsedCertificates)) {
                        return -3;
                    }
                }

                if (requestSignature && firstRun && subject instanceof CertificateParser) {
                    if (!checkSecureSignatureDevice((CertificateParser) subject, certDescr, failedCertificateIds, failedCerts, failReasons, allUsedCertificates)) {
                        return -3;
                    }
                }

                // Check trust anchor
                if (subject instanceof CertificateParser) {
                    CertificateParser subjectCert2 = (CertificateParser) subject;
                    // Reaching a trust anchor does not stop the walk. It is remembered so that a
                    // later missing or unmatched issuer still ends with 1.
                    if (subjectCert2.isTrustAnchor()) {
                        Log.debug("Certificate \"" + subjectCert2.getSubjectDN().toDisplayString() + "\", SN=0x" + subject.getSerialNumber().toString(16)
                                + " is a trust anchor. Certificate chain completed. Will continue to look for the root certificate.");

                        trustAnchor = subject;
                    }

                    // Test CA id
                    if (null == idOfCa) {
                        // idOfCa is taken from the lowest certificate in the chain that has one
                        // and is never overwritten. It names the trustcenter in the -2 results.
                        idOfCa = subjectCert2.getCaId();
                        if (null != idOfCa) {
                            Log.debug("Certificate \"" + subjectCert2.getSubjectDN().toDisplayString() + "\", SN=0x" + subject.getSerialNumber().toString(16)
                                + " belongs to the trusted CA " + caCertsAndInfo.getTrustCenterName(idOfCa) + " in SecPKI.");
                        }
                    }
                }

                // Get Distinguished Name of issuer ...
                DistinguishedName subjectIssuerName = subject.getIssuerDN();
                if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(7, subjectIssuerName.toDisplayString()));

                // ... and AUTH extension of subject cert.
                AuthorityKeyIdentifier akid = null;
                CertExtension[] akids = null;
                if (subject instanceof CertificateParser) {
                    akids = subject.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER));
                }
                if (null != akids) {
                    // More than one authority key identifier extension makes the issuer lookup
                    // ambiguous, so the chain fails with -3.
                    if (akids.length != 1) {
                        String errMsg = ButtonTexts.format(90000101, "auth");
                        if (null != failReasons) failReasons.add(errMsg);
                        if (null != failedCertificateIds) failedCertificateIds.add(subject.toString());
                        if (null != failedCerts) failedCerts.add(subject);
                        if (null != allUsedCertificates) allUsedCertificates.add(new VerificationMessage(6001));
                        return -3;
                    }

                    akid = (AuthorityKeyIdentifier) akids[0];

                }

                // Get potential issuer certificates
                CertificateParser[] issuerCands = collectIssuerCertificates(subjectIssuerName, akid);

                // If no candidate is found by name and authority key identifier, the lookup is
                // retried with the issuer name and the subject's own subject key identifier.
                // Without that extension, the key ID stays null.
                if (issuerCands.length < 1) {
                    // Look up the issuer by its name and the subject key identifier of the certificate.
                    byte[] keyId = null;

                    if (subject instanceof CertificateParser) {
                        CertExtension[] skids = subject.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER));

                        if (null != skids) {
                            if (skids.length != 1) {
                                String errMsg = ButtonTexts.format(90000101, "subject");
                                if (null != failReasons) failReasons.add(errMsg);
                                if (null != failedCertificateIds) failedCertificateIds.add(subject.toString());
                                if (null != failedCerts) failedCerts.add(subject);
                                if (null != allUsedCertificates)
                                    allUsedCertificates.add(new VerificationMessage(6002));
                                return -3;
                            }

                            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) skids[0];
                            keyId = ski.getKeyIdentifier();
                        }
                    }

                    IssuerKey issuerKey = new IssuerKey(subjectIssuerName, keyId);

                    // A null result means no issuer was found. A non-null empty array skips the
                    // candidate loop instead and is handled as an unmatched issuer below.
                    issuerCands = caCertsAndInfo.findCertificates(issuerKey);

                    // If no issuer found, failure.
                    if (null == issuerCands) {
                        // With a trust anchor already passed, a missing root still counts as
                        // success. The anchor is then added to failedCerts once, as the last
                        // certificate of the chain.
                        if (null != trustAnchor) {
                            Log.info("No root certificate found, but the certificate chain had completed at a trust anchor before already.");
                            if ((null != failedCerts)&&(!failedCerts.contains(trustAnchor))) {
                                if (null != failedCertificateIds) failedCertificateIds.add(trustAnchor.toString());
                                failedCerts.add(trustAnchor);
                            }
                            if (null != allUsedCertificates)
                                allUsedCertificates.add(new VerificationMessage(24));
                            return 1;
                        }

                        // A known CA ID means the chain belongs to a trustcenter the organisation
                        // does not trust, which gives -2. Otherwise the issuer is simply unknown,
                        // which gives -1.
                        if (null != idOfCa) {
                            // The certificate belongs to a trustcenter that is not trusted.
                            String issuerCAStr = caCertsAndInfo.getTrustCenterName(idOfCa);

                            if (null != failReasons)
                                failReasons.add(ButtonTexts.format(61000017, new String[]{certDescr, subjectIssuerName.toDisplayString(), issuerCAStr}));
                            Log.error("The certificate chain validation failed since the current organisation is not configured " +
                                    "to trust the trustcenter " + issuerCAStr + ".");
                            if (null != allUsedCertificates)
                                allUsedCertificates.add(new VerificationMessage(5012, issuerCAStr));
                            if (null != failedCertificateIds) failedCertificateIds.add(subject.toString());
                            if (null != failedCerts) failedCerts.add(subject);
                            return -2;
                        }

                        // We have not been able to find the name, Verification failed.
                        if (null != failReasons)
                            failReasons.add(ButtonTexts.format(61000001, new String[]{certDescr, subjectIssuerName.toDisplayString()}));
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(6003));
                        if (null != failedCertificateIds) failedCertificateIds.add(subject.toString());
                        if (null != failedCerts) failedCerts.add(subject);
                        return -1;
                    }
                }

                // There may be several certificates that match the issuer name and keyIdentifier, find the correct one:
                int pathLen = 0;
                CertificateParser issuer = null;
                ArrayList<String> failedCertificateIdsOfAllTries = new ArrayList<>();
                ArrayList<Certificate> failedCertsOfAllTries = new ArrayList<>();
                ArrayList<String> failReasonsOfAllTries = new ArrayList<>();

                // Each candidate is checked against its own fresh lists. Only the first candidate
                // that passes has its results merged into the caller's lists. Results of failed
                // tries are kept apart and reported only if no candidate passes. Candidates come
                // from a HashSet, so the order they are tried in is not defined.
                for (CertificateParser potentialIssuerCert : issuerCands) {
                    ArrayList<String> failedCertificateIdsCopy = new ArrayList<>();
                    ArrayList<Certificate> failedCertsCopy = new ArrayList<>();
                    ArrayList<String> failReasonsCopy = new ArrayList<>();
                    ArrayList<VerificationMessage> usedCertsOfPotentialIssuer = new ArrayList<>();
                    ArrayList<VerificationMessage> issuerIntervalInfo = new ArrayList<>();
                    int[] pathLen0Ref = new int[1];

                    Log.debug("Checking potential issuer certificate " + potentialIssuerCert.getName() + " with SN " + potentialIssuerCert.getSerialNumber());

                    // pathLen0Ref is written before the issuer's validity is checked, so its value
                    // is only read after a successful check.
                    if (checkIssuerPath(subject, potentialIssuerCert, certDescr, pathLen0Ref, failedCertificateIdsCopy, failedCertsCopy, failReasonsCopy, usedCertsOfPotentialIssuer, issuerIntervalInfo)) {
                        issuer = potentialIssuerCert;
                        pathLen = pathLen0Ref[0];

                        // path verification succeeded, move failure messages / failed cert lists to parent's list for caller:
                        CollectionHelpers.addAllTo(failedCertificateIdsCopy, failedCertificateIds);
                        CollectionHelpers.addAllTo(failedCertsCopy, failedCerts);
                        CollectionHelpers.addAllTo(failReasonsCopy, failReasons);
                        CollectionHelpers.addAllTo(usedCertsOfPotentialIssuer, allUsedCertificates);
                        // The issuer's validity interval is held back until the next pass. There
                        // it is appended after the issuer's own description, so the interval
                        // entries follow the certificate they belong to.
                        issCertTree = issuerIntervalInfo;
                        break;
                    }

                    Log.debug("Issuer cert \"" + potentialIssuerCert.getSubjectDN().toDisplayString() + "\", SN=0x" + potentialIssuerCert.getSerialNumber().toString(16) + " with matching name does not match. Trying next.");
                    CollectionHelpers.addAllTo(failedCertificateIdsCopy, failedCertificateIdsOfAllTries);
                    CollectionHelpers.addAllTo(failedCertsCopy, failedCertsOfAllTries);
                    CollectionHelpers.addAllTo(failReasonsCopy, failReasonsOfAllTries);
                }

                // Error handling
                if (null == issuer) {
                    // Unlike the branch above, the anchor is added here even if it is already
                    // listed. The failure messages of the rejected candidates are dropped, because
                    // the result is success.
                    if (null != trustAnchor) {
                        Log.info("No matching root certificate found, but the certificate chain had completed at a trust anchor before already.");
                        if (null != failedCertificateIds) failedCertificateIds.add(trustAnchor.toString());
                        if (null != failedCerts) failedCerts.add(trustAnchor);
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(24));
                        return 1;
                    }

                    // No signer cert found, chain verification failed.
                    CollectionHelpers.addAllTo(failedCertificateIdsOfAllTries, failedCertificateIds); // add failure messages of all tries
                    CollectionHelpers.addAllTo(failedCertsOfAllTries, failedCerts);
                    CollectionHelpers.addAllTo(failReasonsOfAllTries, failReasons);
                    if (null != allUsedCertificates)
                        allUsedCertificates.add(new VerificationMessage(6003));
                    return -3;
                }

                Log.debug("Issuer cert \"" + issuer.getSubjectDN().toDisplayString() + "\", SN=0x" + issuer.getSerialNumber().toString(16) + " matches.");

                // A certificate that verifies against itself ends the walk. Only a root that is
                // itself a trust anchor yields 1 here. A trust anchor met lower in the chain helps
                // only when no issuer can be found at all.
                if (subject.equals(issuer)) {
                    Log.debug("Issuer cert \"" + issuer.getSubjectDN().toDisplayString() + "\", SN=0x" + issuer.getSerialNumber().toString(16)
                            + " is a root certificate. Certificate chain completed.");
                    if (null != failedCerts) {
                        // The root is moved to the end of failedCerts, so the last entry is always
                        // the root. An ID is added only if the root was not already in the list,
                        // which keeps the two lists parallel.
                        int rootCertPos = failedCerts.indexOf(issuer);
                        if (rootCertPos >= 0) {
                            failedCerts.remove(rootCertPos);
                        } else {
                            if (null != failedCertificateIds) failedCertificateIds.add(issuer.toString());
                        }
                        failedCerts.add(issuer);
                    }
                    // Add the description of the root certificate to the used certificates.
                    describeCertificate(issuer, allUsedCertificates);
                    // A root records no validity interval in checkIssuerPath, so this adds nothing
                    // beyond what the root check itself recorded.
                    CollectionHelpers.addAllTo(issCertTree, allUsedCertificates);

                    // check if root cert is a trust anchor
                    if (issuer.isTrustAnchor()) {
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(24));
                        return 1;
                    }

                    // A root that is not a trust anchor is reported like a missing issuer: -2 if a
                    // CA ID is known, otherwise -1.
                    Log.error("The certificate chain has been completed up to the root certificate \""
                            + issuer.getSubjectDN().toDisplayString()  + "\", SN=0x" + issuer.getSerialNumber().toString(16)
                            + " but it belongs to the trustcenter "
                            + (idOfCa == null ? "<null>" : caCertsAndInfo.getTrustCenterName(idOfCa))
                            + ". The current organisation is not configured to trust that trustcenter.");
                    // Handled like a missing issuer certificate.
                    if (null != idOfCa) {
                        String issuerCAStr = caCertsAndInfo.getTrustCenterName(idOfCa);
                        if (null != failReasons)
                            failReasons.add(ButtonTexts.format(61000017, new String[]{certDescr, subjectIssuerName.toDisplayString(), issuerCAStr}));
                        Log.error("The certificate chain validation failed since the current organisation is not configured " +
                                "to trust the trustcenter " + issuerCAStr + ".");
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(5012, issuerCAStr));
                        return -2;
                    }
                    if (null != failReasons)
                        failReasons.add(ButtonTexts.format(61000001, new String[]{certDescr, subjectIssuerName.toDisplayString()}));
                    if (null != allUsedCertificates)
                        allUsedCertificates.add(new VerificationMessage(6003));
                    return -1;

                } else {
                    // The potential issuer is not the subject.
                    subject = issuer;

                    // ...and check path length
                    if (pathLen < pathLen0) {
                        String errMsg = ButtonTexts.format(90000104, "10");
                        if (null != failReasons) failReasons.add(errMsg);
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(6006));
                        return -3;
                    } else {
                        // pathLen0 grows by one per step, so the loop only goes on while issuers
                        // carry ever larger path lengths. This bounds the walk even when
                        // certificates point at each other.
                        pathLen0 += 1;
                    }
                }


                firstRun = false; // We have now done the first iteration
            }
        } catch (Exception e) {
            // Any exception raised while walking the chain ends validation with -3. The message
            // names the certificate that was current when it happened.
            if (null == testDate) {
                Log.error("testDate is null");
            }


            Log.error(e);
            String errMsg = ButtonTexts.get(90000105) + ": " + subject + " " + e;
            Log.error(errMsg);
            if (null != failReasons)
                failReasons.add(errMsg);

            if (null != allUsedCertificates)
                allUsedCertificates.add(new VerificationMessage(6007));

            return -3;
        }
    }

    /**
     * Verifies that the given certificate is signed by the given issuer.
     *
     * @param cert The given certificate.
     * @param issuer The given issuer.
     * @return True, if the certificate is signed by the issuer.
     * @throws IOException In case of I/O errors.
     * @throws CertificateValidationException In case of a validation error.
     * @throws ParseException In case of an invalid certificate format.
     */
    public static boolean verifyIssuer(Certificate cert,  CertificateParser issuer)
            throws IOException, CertificateValidationException, ParseException {
        ArrayList<String> failedCertificateIds = new ArrayList<>();
        ArrayList<Certificate> failedCerts = new ArrayList<>();
        ArrayList<String> failReasons = new ArrayList<>();
        ArrayList<VerificationMessage> allUsedCertificates = new ArrayList<>();
        ArrayList<VerificationMessage> issuerIntervalInfo = new ArrayList<>();
        String msgStr = describeCertificate(cert, null);
        // The lists are discarded. Only the boolean result reaches the caller, and no path length
        // is returned.
        return checkIssuerPath(cert, issuer, msgStr, null, failedCertificateIds,
                failedCerts, failReasons, allUsedCertificates, issuerIntervalInfo);
    }

    /**
     * Verifies that the given certificate is issued by the presumed issuer.
     *
     * @param cert                  The certificate to check.
     * @param hopesForIssuer        The presupposed issuer. The issuer might be our hopes
     *                              or not. We will see.
     * @param certDescr             Description of the certificate.
     * @param pathLen0Ref           If not null, receives the path length value of the issuer.
     * @param failedCertificateIds  A list where one or more failed certificate names will be appended.
     * @param failedCerts           A list where one or more failed certificates will be appended.
     * @param failReasons           A list where failure messages can be appended.
     * @param allUsedCertificates   If not null, this list receives information about the validation steps.
     * @param issuerCertList        If not null, receives the validity interval information of the issuer.
     *
     * @return true if the certificate is issued by the presumed issuer, false otherwise.
     */
    private static boolean checkIssuerPath(Certificate cert, CertificateParser hopesForIssuer, String certDescr,
                                           int[] pathLen0Ref, List<String> failedCertificateIds,
                                           List<Certificate> failedCerts, List<String> failReasons,
                                           List<VerificationMessage> allUsedCertificates,
                                           List<VerificationMessage> issuerCertList)
            throws IOException, CertificateValidationException, ParseException {

        // The cheap identifier comparison runs before the signature check, so a candidate whose
        // identifiers do not match is rejected without verifying a signature. failReasons and
        // failedCertificateIds must not be null, because they are added to without a check.
        if (cert instanceof CertificateParser) {
            if (!checkAuthorityConstraints((CertificateParser) cert, hopesForIssuer, certDescr, failedCertificateIds, failedCerts, failReasons, allUsedCertificates))
                return false;
        }

        // Verify the signature of the certificate with the presumed issuer.
        if (cert.isSignedBy(hopesForIssuer)) {

            // If subject and issuer are equal, the certificate is a root certificate.
            boolean isRootCertDude = cert.equals(hopesForIssuer);

            // A certificate equal to its presumed issuer is treated as a self-signed root.
            String logStr = isRootCertDude ? ButtonTexts.format(61000003, certDescr) : (
                    ButtonTexts.format(61000002, new String[]{certDescr, hopesForIssuer.getSubjectDN().toDisplayString()}));

            if (null != allUsedCertificates)
                allUsedCertificates.add(new VerificationMessage((isRootCertDude) ? 27 : 20));

            int checkResult;
            try {
                // A negative path length means the issuer is not a usable CA, given its basic
                // constraints or key usage.
                checkResult = hopesForIssuer.getCaPathLength();
                if (null != pathLen0Ref && pathLen0Ref.length > 0) {
                    pathLen0Ref[0] = checkResult;
                }
            } catch (InvalidClassException e) {
                failReasons.add(e.getMessage());
                failedCertificateIds.add(cert.toString());
                if (null != failedCerts) {
                    failedCerts.add(cert);
                }
                if (null != allUsedCertificates)
                    allUsedCertificates.add(new VerificationMessage(6009));
                return false;
            }


            if (checkResult < 0) {
                failReasons.add(ButtonTexts.format(90000107, "" + hopesForIssuer.getSubjectDN()));
                failedCertificateIds.add(cert.toString());
                if (null != failedCerts) {
                    failedCerts.add(cert);
                }
                if (null != allUsedCertificates)
                    allUsedCertificates.add(new VerificationMessage(6010));

                Log.error("CA certificate of " + hopesForIssuer.getSubjectDN().toDisplayString()
                        + " does not have the correct basic constraints or KeyUsage for a CA.");

                return false;
            }

            // Test validity
            Date issuingDate;
            try {
                // The issuer must have been valid when the subject was issued. That is the
                // generation-date extension if present, otherwise the subject's notBefore. An
                // issuer that expires or is revoked later still passes.
                issuingDate = getGenerationDate(cert);
            } catch (ParseException pe) {
                failReasons.add(pe.getMessage());
                failedCertificateIds.add(cert.toString());
                if (null != failedCerts) {
                    failedCerts.add(cert);
                }
                return false;
            }
            if (allUsedCertificates != null) {
                allUsedCertificates.add(new VerificationMessage(14));
            }
            Date startDate = hopesForIssuer.getNotBefore();
            // check revocation date
            Date endDate = getRevocationAdjustedDate(hopesForIssuer);
            // The interval is not recorded for root certificates.
            if (!isRootCertDude &&(null != issuerCertList)) {
                // put the interval on the tentative issuer list.
                issuerCertList.add(new VerificationMessage(1, startDate));
                issuerCertList.add(new VerificationMessage(2, endDate));
                issuerCertList.add(new VerificationMessage(3, issuingDate));
            }
            if (issuingDate.after(endDate) || issuingDate.before(startDate)) {
                String errMsg = ButtonTexts.format(90000100, new String[]{ButtonTexts.get(61000005) + "'" + hopesForIssuer.getSubjectDN().toDisplayString() + "'",
                        "" + startDate, "" + endDate, "" + issuingDate});

                failReasons.add(errMsg);
                failedCertificateIds.add(cert.toString());
                if (null != failedCerts) {
                    failedCerts.add(cert);
                }
                if (null != issuerCertList)
                    issuerCertList.add(new VerificationMessage(6000));

                return false;
            }
            if (!isRootCertDude && (null != issuerCertList))
                issuerCertList.add(new VerificationMessage(5));

            // On success the confirmation message and the certificate are also added to the
            // failure lists. The caller merges these into its own lists as a trace of the checked
            // path.
            failReasons.add(logStr);
            Log.debug(logStr);
            failedCertificateIds.add(cert.toString());
            if (null != failedCerts) {
                failedCerts.add(cert);
            }

            return true;
        }

        // if we reach here, then cert is not issued by issuer.
        String logStr = ButtonTexts.format(90000108, new String[]{certDescr, hopesForIssuer.getSubjectDN().toDisplayString()});
        failReasons.add(logStr);
        failedCertificateIds.add(cert.toString());
        if (null != failedCerts) {
            failedCerts.add(cert);
        }
        if (null != allUsedCertificates)
            allUsedCertificates.add(new VerificationMessage(6011));

        return false;
    }

    /**
     * Try to find the correct issuer certificate of a subject based on it's signature.
     *
     * @param subject
     *            A Certificate object.
     * @param issuerDN
     *            Distinguished name of the issuer.
     *
     * @return certificate if the certificate could be found, null otherwise.
     * @throws ServiceException
     *             if several potential base certificates were found and no subject is given.
     * @throws ParseException In case of an invalid certificate format.
     * @throws CertificateValidationException In case of a validation error.
     * @throws IOException Generic I/O error
     */
    public CertificateParser findIssuer( Certificate subject, DistinguishedName issuerDN )
            throws ServiceException, IOException, CertificateValidationException, ParseException {
        CertificateParser[] basecerts = collectIssuerCertificates(issuerDN, null);

        // collectIssuerCertificates never returns null, so only the empty case applies here.
        if ((basecerts == null)||(basecerts.length < 1)) {
            return null;
        } else if (basecerts.length == 1) {
            // A single candidate is returned without checking its signature against the subject.
            return basecerts[0];
        } else {
            if (null == subject) {
                throw new ServiceException("Cannot uniquely identity the issuer certificate of the attribute certificate "
                            + "since the certificate chain validator has found " + basecerts.length + " possible "
                            + "base certificate issuer certificates.") ; 
            } else {
                    // With several candidates, the first one whose signature and validity check
                    // passes is returned. Null is returned if none passes.
                    for (CertificateParser basecert : basecerts) {
                        if (verifyIssuer(subject, basecert)) {
                            return basecert;
                        }
                    }
            }
            return null;
        }
    }



    /**
     * Calculates the creation date of a certificate.
     * @param cert The certificate to calculate the creation date for.
     * @return The creation date of the certificate.
     * @throws ParseException In case of an invalid certificate format.
     */
    private static Date getGenerationDate(Certificate cert) throws ParseException {
        Date issuingDate;
        CertExtension[] generationDateExts = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.DATE_OF_CERT_GEN));

        if (null != generationDateExts) {
            // Two or more generation-date extensions are rejected with a ParseException at offset
            // 0.
            if (generationDateExts.length != 1) {
                throw new ParseException("Cert contains several dates of cert generation.", 0);
            }
            DateCertExtension issuingDateExt = (DateCertExtension) generationDateExts[0];

            issuingDate = issuingDateExt.getDate();
        } else {
            // No cert generation date extension, use the start of the validity period.
            issuingDate = cert.getNotBefore();
        }
        return issuingDate;
    }

    /**
     * Calculates the date considering the revocation date.
     * If the certificate was revoked before its notAfter date, the revocation date
     * will be returned.
     * @param cert the certificate in question
     * @return revocation date or the notAfter date of the certificate.
     */
    private static Date getRevocationAdjustedDate(Certificate cert) {
        Date endDate = cert.getNotAfter();

        // Check revocation date
        Date revocationDate = cert.getRevocationDate();
        if (revocationDate != null) {
            Integer revocationReason = cert.getRevocationReason();
            String logStr = "The certificate was revoked at " + revocationDate +
                    " with reason code " + revocationReason +
                    ". The signatures of the checked certificates until the revocation are trustworthy.";
            Log.debug(logStr);
            // A revocation at or after notAfter leaves the end date unchanged.
            if (revocationDate.before(endDate)) {
                endDate = revocationDate;
            }
        }
        return endDate;
    }

    /**
     * Generates a description of the type and additional information regarding the type.
     * @param cert certificate to describe
     * @param usedCerts list for information about the type
     * @return string describing the certificate, suitable for log entries, button texts etc.
    */
    private static String describeCertificate( Certificate cert, List<VerificationMessage> usedCerts) {
        String typeDetail = "";
        String typeStr = null;

        // Besides building the text, this appends entries to usedCerts: 1000 with the DN for
        // X.509-style certificates, 5003 for attribute certificates, and always 12 and 13.
        if (cert instanceof CertificateParser) {
            CertificateParser certecc = (CertificateParser) cert;
            String DNString = certecc.getSubjectDN().toDisplayString();
            typeDetail = ' ' + ButtonTexts.get(90000109) + " '" + DNString + '\'';
            typeStr = ButtonTexts.get(61000004);
            if (null != usedCerts)
                usedCerts.add(new VerificationMessage(1000, DNString));

            try {
                // The type text becomes the CA text whenever the path length is zero or more. If
                // reading it fails, the certificate keeps the plain certificate text.
                if (0 <= certecc.getCaPathLength()) {
                    typeStr = ButtonTexts.get(61000005);
                }
            } catch (InvalidClassException ice) {
                Log.error(ice);
            }
        } else if (cert instanceof AttributeCertificate) {
            typeStr = ButtonTexts.get(61000006);
            if (null != usedCerts)
                usedCerts.add(new VerificationMessage(5003, ((AttributeCertificate) cert).getDescription()));
        }

        // The serial is shown in lower-case hex, for example 255 becomes "SN=0xff". Other
        // certificate types leave typeStr null.
        String certDescr = typeStr + typeDetail + ", SN=0x" + cert.getSerialNumber().toString(16);
        if (null != usedCerts) {
            usedCerts.add(new VerificationMessage(12, typeStr));
            usedCerts.add(new VerificationMessage(13, cert.getSerialNumber().toString(16)));
        }
        return certDescr;
    }

    /**
     * Verifies the basic AuthorityKeyIdentifier constraints of a certificate.
     * @param cert subject certificate to check
     * @param hopesForIssuer the presumed issuer certificate
     * @param certDescr description of the subject certificate
     * @param failedCertificateIds forwarded error return value
     * @param failedCerts forwarded error return value
     * @param failReasons error diagnostics for caller
     * @param allUsedCertificates forwarded error return value
     * @return true if the AID in the certificate matches the given hopes for issuer
     * @throws IOException In case of I/O errors.
     */
    private static boolean checkAuthorityConstraints( CertificateParser cert, CertificateParser hopesForIssuer,
                                                      String certDescr, List<String> failedCertificateIds,
                                                      List<Certificate> failedCerts, List<String> failReasons,
                                                      List<VerificationMessage> allUsedCertificates)
            throws IOException {
        CertExtension[] akids;
        akids = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER));

        if (null != akids) {
            if (akids.length != 1) {
                String errMsg = ButtonTexts.format(90000101, "auth");
                failReasons.add(errMsg);
                failedCertificateIds.add(cert.toString());
                if (null != failedCerts) {
                    failedCerts.add(cert);
                }
                if (null != allUsedCertificates)
                    allUsedCertificates.add(new VerificationMessage(6001));
                return false;
            }

            AuthorityKeyIdentifier akid = (AuthorityKeyIdentifier) akids[0];
            // When the authority key identifier names both an issuer and a serial, only these are
            // compared, and the key identifier is not checked. The issuer's own issuer DN is
            // compared because the authority key identifier names the issuer of the issuer
            // certificate.
            if ((null != akid.getAuthorityCertIssuer()) && (null != akid.getAuthorityCertSerialNumber())) {
                if (akid.getAuthorityCertIssuer().equals(hopesForIssuer.getIssuerDN()) &&
                        hopesForIssuer.getSerialNumber().equals(akid.getAuthorityCertSerialNumber())) {
                    return true;
                }
                String errMsg = ButtonTexts.format(90000110,
                        new String[]{certDescr, hopesForIssuer.getSubjectDN().toDisplayString()});
                failReasons.add(errMsg);
                failedCertificateIds.add(cert.toString());
                if (null != failedCerts) {
                    failedCerts.add(cert);
                }
                if (null != allUsedCertificates)
                    allUsedCertificates.add(new VerificationMessage(6008));
                return false;
            }

            // With only a key identifier, a mismatch is reported only if the candidate has a
            // subject key identifier with a non-null value. A candidate without one passes.
            if (null != akid.getKeyIdentifier()) {
                CertExtension[] skids;
                skids = hopesForIssuer.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER));

                if (null != skids) {
                    if (skids.length != 1) {
                        String errMsg = ButtonTexts.format(90000101, "subject");
                        failReasons.add(errMsg);
                        failedCertificateIds.add(cert.toString());
                        if (null != failedCerts) {
                            failedCerts.add(cert);
                        }
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(6002));
                        return false;
                    }
                    SubjectKeyIdentifier ski = (SubjectKeyIdentifier) skids[0];

                    if ((null != ski.getKeyIdentifier()) &&
                            !Arrays.equals(akid.getKeyIdentifier(), ski.getKeyIdentifier())) {
                        String errMsg = ButtonTexts.format(90000110,
                                new String[]{certDescr, hopesForIssuer.getSubjectDN().toDisplayString()});
                        failReasons.add(errMsg);
                        failedCertificateIds.add(cert.toString());
                        if (null != failedCerts) {
                            failedCerts.add(cert);
                        }
                        if (null != allUsedCertificates)
                            allUsedCertificates.add(new VerificationMessage(6008));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Check if the certificate is flagged as a certificate that is not allowed.
     */
    private static boolean checkNotFlagged(CertificateParser cert, String certDescr, List<String> failedCertificateIds,
                                           List<Certificate> failedCerts, List<String> failReasons,
                                           List<VerificationMessage> allUsedCertificates) {
        if (cert.isFlagged()) {
            String errMsg = ButtonTexts.format(90000111, certDescr);
            failReasons.add(errMsg);
            failedCertificateIds.add(cert.toString());
            if (null != failedCerts) {
                failedCerts.add(cert);
            }
            if (null != allUsedCertificates)
                allUsedCertificates.add(new VerificationMessage(5000));
            return false;
        }
        return true;
    }

    /**
     * Check, if the certificate has no additional extensions.
     */
    private static boolean checkNoAdditionalExtension(CertificateParser cert, String certDescr, List<String> failedCertificateIds,
                                           List<Certificate> failedCerts, List<String> failReasons,
                                           List<VerificationMessage> allUsedCertificates) {
        if (null != cert.getAdditionalExtensions()) {
            String errMsg = ButtonTexts.format(90000113, certDescr);
            failReasons.add(errMsg);
            failedCertificateIds.add(cert.toString());
            if (null != failedCerts) {
                failedCerts.add(cert);
            }
            if (null != allUsedCertificates)
                allUsedCertificates.add(new VerificationMessage(5001));
            return false;
        }
        return true;
    }

    /**
     * Check, if the certificate is qualified,
     */
    private static boolean checkQualified(CertificateParser cert, String certDescr, List<String> failedCertificateIds,
                                           List<Certificate> failedCerts, List<String> failReasons,
                                           List<VerificationMessage> allUsedCertificates) {
        if (!cert.isQualified()) {
            Log.debug("Certificate is not qualified: " + certDescr);
            String errMsg = ButtonTexts.get(10020104);
            failReasons.add(errMsg);
            failedCertificateIds.add(cert.toString());
            if (null != failedCerts) {
                failedCerts.add(cert);
            }
            if (null != allUsedCertificates)
                allUsedCertificates.add(new VerificationMessage(1010));
            return false;
        }
        return true;
    }

    /**
     * Check, if the user key belongs to a device for qualified signature creation.
     */
    private static boolean checkSecureSignatureDevice(CertificateParser cert, String certDescr, List<String> failedCertificateIds,
                                          List<Certificate> failedCerts, List<String> failReasons,
                                          List<VerificationMessage> allUsedCertificates) {
        if (!cert.isKeyOnSecureSignatureDevice()) {
            Log.debug("The private key of the signature certificate is not on a qualified signature creation device: " + certDescr);
            String errMsg = ButtonTexts.get(10020110);
            failReasons.add(errMsg);
            failedCertificateIds.add(cert.toString());
            if (null != failedCerts) {
                failedCerts.add(cert);
            }
            if (null != allUsedCertificates)
                allUsedCertificates.add(new VerificationMessage(1040));
            return false;
        }
        return true;
    }

    /**
     * Check, if timeout is over.
     * @param timeOutInSeconds timeout since the creation of this validator
     * @return true, if timeout is over.
     */
    public boolean hasTimedOut(long timeOutInSeconds) {
        long systemClockTime = System.currentTimeMillis();
        // The strict comparison means the timeout counts as over only after the full time has
        // passed. For example, 30 seconds becomes 30000 ms after creation.
        return (creationTime + 1000L * timeOutInSeconds) < systemClockTime;
    }
}
