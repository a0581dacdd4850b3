/*
 * Verifies one signer of electronically signed data (PDF, CMS, XML or raw bytes, optionally backed
 * by evidence records and time stamps) and turns every finding into an ordered list of
 * VerificationMessage entries plus an integer status. The main path runs in a fixed order: it
 * checks evidence records, picks an EntryReader by format, and validates archive, content and
 * signature time stamps, which may move the signing time. It then checks the signer certificate
 * chain, the signature itself and the OCSP state of the chain, and derives the status from all of
 * these. The report is assembled by inserting blocks at the front and appending time stamp blocks
 * at the end, so the order of those steps fixes its layout. toHtmlReport and copyReportMessages
 * consume such message lists, and a separate helper checks SAML HTTP-Redirect signatures through
 * the JCA.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.secpki.bo.CertificateCheckResult;

/**
 * This class contains functionality to validate an electronically signed document.
 */
public class SignatureVerifier {
    /**
     * Validates a signed document. For descriptions of the parameters and the return value see
     * verifyDetailed.
     *
     * @return the result of the verification.
     */
    public static VerificationResult verify(
            ValidatorFactory factory,
            byte[] signature,
            EntryReader reader,
            String documentName,
            byte[] content,
            TimestampDigest timestampDigest,
            String docReference,
            byte[] timestampContent,
            byte[] signatureTimestamp,
            byte[][] evidenceRecord,
            int evidenceIndex,
            OcspRequestSender ocspRequestSend,
            boolean detailedOutput,
            boolean onlineCheck,
            int signerIndex,
            String xadesFormat,
            CertificateParser[] externalSigners,
            boolean accept,
            Long signatureSize,
            boolean alwaysAccept,
            boolean allowSelfSigned,
            boolean verifyTimeStamps,
            Date defaultSigningTime,
            Connection connection)
    {
        // Delegates with no content digest, certificate source, certificate check result or qct,
        // and with strictTrust, strictValidity and checkCrl all false. Callers of this overload
        // therefore never get OCSP cache lookups or the compliance block built from a
        // CertificateCheckResult.
        return verifyDetailed(factory,
                signature,
                reader,
                documentName,
                content,
                timestampDigest,
                null,
                docReference,
                timestampContent,
                signatureTimestamp,
                evidenceRecord,
                evidenceIndex,
                ocspRequestSend,
                detailedOutput,
                onlineCheck,
                null,
                null,
                signerIndex,
                xadesFormat,
                externalSigners,
                accept,
                signatureSize,
                false,
                null,
                false,
                false,
                alwaysAccept,
                allowSelfSigned,
                verifyTimeStamps,
                defaultSigningTime,
                connection);
    }

    /**
     * Verifies a signed document.
     *
     * @param factory            The factory to create validators for the certificates and the OCSP responses.
     * @param signature          The signature or signed document.
     * @param reader             The reader for the signature. Can be null (created from the signature).
     * @param documentName       A reference to the signed document to be displayed in the report. May be
     *                           <code>null</code>.
     * @param content            The signed document or null.
     * @param timestampDigest    Digest data used to validate content time stamps.
     * @param contentDigest      Digest of the content used for content time stamps if no content is given.
     * @param docReference       A reference to the signature to be displayed in the report. May be null.
     * @param timestampContent   A time stamp token over the signature.
     * @param signatureTimestamp A content time stamp token.
     * @param evidenceRecord     Evidence records for the signature to be checked.
     * @param ocspRequestSend    The service for sending OCSP requests. May be null.
     * @param onlineCheck        Passed to the OCSP validation.
     * @param certificateSource  Source of cached OCSP information. May be null.
     * @param certCheckResult    Result of a certificate check shown as compliance information. May be null.
     * @param signerIndex        Index of the signer within the signature.
     * @param xadesFormat        The format of a XAdES signature.
     * @param externalSigners    External signer certificates that were not included in the signature.
     * @param defaultSigningTime               The signing date used when the signature does not contain one.
     * @param connection         the DB connection to use.
     * @return the verification result.
     */
    public static VerificationResult verifyDetailed(ValidatorFactory factory,
            byte[] signature,
            EntryReader reader,
            String documentName,
            byte[] content,
            TimestampDigest timestampDigest,
            byte[] contentDigest,
            String docReference,
            byte[] timestampContent,
            byte[] signatureTimestamp,
            byte[][] evidenceRecord,
            int evidenceIndex,
            OcspRequestSender ocspRequestSend,
            boolean detailedOutput,
            boolean onlineCheck,
            CertificateSource certificateSource,
            CertificateCheckResult certCheckResult,
            int signerIndex,
            String xadesFormat,
            CertificateParser[] externalSigners,
            boolean accept,
            Long signatureSize,
            boolean strictTrust,
            Boolean qct,
            boolean strictValidity,
            boolean checkCrl,
            boolean alwaysAccept,
            boolean allowSelfSigned,
            boolean verifyTimeStamps,
            Date defaultSigningTime,
            Connection connection)
    {
        // -1 is the value left when a signer certificate exists but no reader does and none of the
        // status branches near the end match; the switch then reports it with the default 6022
        // message.
        int status = -1;
        // These collectors live outside the try so that whatever was gathered before an exception
        // is still assembled into the report after the catch.
        List<VerificationMessage> complianceMessages = new ArrayList<VerificationMessage>();
        VerificationMessage cmsNoContentMessage = null;
        List<VerificationMessage> reportMessages = new ArrayList<VerificationMessage>();
        VerificationMessage messageSignerOcsp = null;
        List<VerificationMessage> certificateMessages = new ArrayList<VerificationMessage>();
        List<VerificationMessage> messageSignatureTimestamp = null;
        // Each entry of these three lists is the message block of one time stamp. After the main
        // body they are appended in the order V3 archive, content (document), then signature time
        // stamps.
        LinkedList<List<VerificationMessage>> archiveTimestampList = new LinkedList<List<VerificationMessage>>();
        LinkedList<List<VerificationMessage>> documentTimestampList = new LinkedList<List<VerificationMessage>>();
        LinkedList<List<VerificationMessage>> archiveTimestampListV3 = new LinkedList<List<VerificationMessage>>();
        List<String> trace = new ArrayList<String>();
        List<String> debug = new ArrayList<String>();
        String errorText = null;
        OcspResponse signerOcspResponse = null;
        boolean revoked = false;
        boolean notValid = false;
        SignerVerificationInfo signerVerificationInfo = null;

        try {
            Date archiveTimestamp = null;
            // A null evidenceRecord array counts as zero records, which skips the whole evidence
            // branch and leaves messageSignatureTimestamp null.
            int evidenceCount = (null == evidenceRecord) ? 0: evidenceRecord.length;
            boolean evidenceValid = false;
            if (evidenceCount > 0) {
                boolean multiple = evidenceCount > 1;
                Log.info("Utilizing " + (multiple? evidenceCount + "" : "an") + " evidence record" +
                        (multiple? "s" : "") + " for signature verification.");
                // This list is only created when evidence records exist; being non-null later
                // makes it get appended, after a separator, to the end of the body.
                messageSignatureTimestamp = new ArrayList<VerificationMessage>();
                messageSignatureTimestamp.add(new VerificationMessage(2008));

                try {
                    // Every record is parsed before any is verified, so one unreadable record
                    // sends control to the catch below. All records are then ignored, while
                    // verification of the signature itself continues.
                    EvidenceRecord[] er = new EvidenceRecord[evidenceCount];
                    for (int i = 0; i < evidenceCount; i++) {
                        er[i] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecord[i]));
                    }
                    // The content is handed to the evidence verification only when there is no
                    // signature, so the records then cover the bare document.
                    EvidenceRecordResult[] erResults =
                            EvidenceRecord.verifyRecords(er, signature, signerIndex, null,
                            (null == signature)? content: null, null, null,
                            factory.createChainValidator(signatureSize, connection), evidenceIndex, messageSignatureTimestamp);
                    if (null == erResults) {
                        Log.warn("Evidence record" +
                                (multiple? "s are" : " is") + " not sufficient for signature validation.");
                        messageSignatureTimestamp.add(new VerificationMessage(6028));
                    }
                    else {
                        // Starting from the current time, the loop keeps the earliest valid time
                        // stamp date that lies before now. Example: valid records dated D1 and D2,
                        // with D2 earlier than D1, leave archiveTimestamp at D2. If no valid
                        // record yields such a date, timestampValid stays false, but
                        // archiveTimestamp still holds the current time and is passed on to
                        // signature verification.
                        archiveTimestamp = new Date();

                        boolean timestampValid = false;
                        for (int i = 0; i < evidenceCount; i++) {
                            // erResults is indexed with the same i as the input records, so it is
                            // expected to hold one result per record.
                            EvidenceRecordResult erResult = erResults[i];
                            if (erResult.isValid()) {
                                Date ts = erResult.getTimestampDate();
                                if ((null != ts) && ts.before(archiveTimestamp)) {
                                    archiveTimestamp = ts;
                                    timestampValid = true;
                                }
                            }
                            else {
                                // An invalid record only adds a 6028 message; the remaining
                                // records are still examined.
                                Log.warn("Evidence record could not be validated and will be ignored: " +
                                        erResult.getError());
                                messageSignatureTimestamp.add(new VerificationMessage(6028));
                            }
                        }

                        if (timestampValid) {
                            // Message 4009 is used when evidence records are the only input (no
                            // signature and no reader), and 4005 otherwise; both carry the chosen
                            // date.
                            boolean noSignature = (null == signature) && (null == reader);
                            Log.debug("Evidence record " + (multiple? "s" : "") +
                                    " validate signature. Setting the algorithm validity check date for the " +
                                    "signature to the date of the first archive timestamp: " + archiveTimestamp);
                            messageSignatureTimestamp.add(
                                    new VerificationMessage(noSignature? 4009 : 4005, archiveTimestamp));
                            evidenceValid = true;
                        }
                    }
                } catch (Exception e) {
                    Log.logException(e);
                    Log.warn("Evidence record(s) could not be validated and will be ignored: " + e.getMessage());
                    messageSignatureTimestamp.add(new VerificationMessage(6028));
                }
            }

            CertificateParser signerCert = null;
            // Result of checking the signature in the signed data.
            Boolean signatureCheck = null;
            // signature2 is only set for raw signatures, where it holds the caller's content as
            // the data the signature covers.
            byte[] signature2 = null;
            // The signing time starts as the caller's default. It can then be replaced by the
            // reader's value, by a valid content time stamp when there is no reader, and by any
            // valid signature time stamp, in that order.
            Date signingTime = defaultSigningTime;

            // The branches below test PDF first, then CMS, then XML, so data that matches more
            // than one format takes the first matching branch.
            boolean pdfSignature = StringUtils.isPdf(signature);
            boolean cmsSignature = (null != signature) && StringUtils.isCms(signature);
            boolean xmlSignature = ByteHelper.isXades(signature, null);

            boolean readerMissing = false;
            Boolean externalSignatureMode = null;
            // With neither a signature nor evidence records there is nothing to parse. The first
            // external signer certificate becomes the signer, the signature counts as checked, and
            // any reader passed in is left untouched.
            if ((null == signature) && (null == evidenceRecord)) {
                signerCert = (null == externalSigners)? null : externalSigners[0];
                signatureCheck = true;
            }
            else {
                if (pdfSignature) {
                    // The signature is a PDF document.
                    if (null == reader) {
                        // A caller-supplied reader is used as is; only a missing one is built from
                        // the signature bytes.
                        reader = new PdfSignatureData(signature);
                    }
                    if (content != null) {
                        // For PDF the content is the whole document, so any byte difference from
                        // the signature data marks a mismatch (true). null means no content was
                        // given and no comparison was made.
                        externalSignatureMode = !Arrays.equals(content, signature);
                    }
                }
                else if (cmsSignature) {
                    if (null == reader) {
                        // The detached content is only attached to a reader built here. A reader
                        // passed in for CMS data must already be a CmsSignatureData, because the
                        // casts below assume it.
                        reader = new CmsSignatureData(signature);
                        ((CmsSignatureData) reader).setDetachedContent(content);
                    }
                    if (!((CmsSignatureData)reader).isContentIncluded()) {
                        // This message ends up at the top of the body, framed by separators, when
                        // the report is assembled after the try.
                        cmsNoContentMessage = new VerificationMessage(5011);
                    }
                    if (content != null) {
                        externalSignatureMode = !Arrays.equals(content, signature);
                        // a detached signature holds the digest of the content that it signs
                        if (!((CmsSignatureData)reader).isContentIncluded()) {
                            // For detached CMS the content bytes never equal the signature bytes,
                            // so the byte comparison above is replaced. The content is hashed with
                            // the signer's hash algorithm and compared to the digest stored for
                            // that signer. Example: a matching document gives equal digests, so
                            // externalSignatureMode becomes false.
                            HashAlgorithm contentHash = reader.getHashAlgorithm(signerIndex);
                            contentHash.update(content);
                            externalSignatureMode = !Arrays.equals(contentHash.digest(), reader.getDigest(signerIndex));
                        }
                    }
                }
                else if (xmlSignature) {
                    // The signature is a XML document.
                    if (null == reader) {
                        // xadesFormat only takes effect when the reader is built here.
                        ParsedSignature parsedSignature = SignatureParser.parse(signature);
                        reader = new SignatureDataWrapper(parsedSignature, xadesFormat);
                    }
                }
                else {
                    if (null == reader) {
                        // Raw data gets a reader only when signature bytes exist. With evidence
                        // records but no signature, the reader stays null and later steps take
                        // their no-reader paths.
                        reader = (signature == null) ? null : new RawEntryReader(signature);
                    }
                    // For raw signatures the supplied content is what the signature covers. It is
                    // hashed for message 1050 and checked through verifyTimestamp or against the
                    // reader's digest value.
                    signature2 = content;
                }

                if (reader != null) {
                    // Messages from here on go to certificateMessages, which is moved to the front
                    // of the body once the try ends.
                    certificateMessages.add(new VerificationMessage(2000));

                    if (null != documentName) {
                        certificateMessages.add(new VerificationMessage(1006, documentName));
                    }

                    String signer = reader.getSignerName(signerIndex);
                    if (null != signer) {
                        certificateMessages.add(new VerificationMessage(1014, signer));
                    }

                    String contactInfo = reader.getSignerContact(signerIndex);
                    if (null != contactInfo) {
                        certificateMessages.add(new VerificationMessage(1019, contactInfo));
                    }
                }

                if (null != docReference) {
                    certificateMessages.add(new VerificationMessage(1005, docReference));
                }

                // readerMissing is passed to every time stamp validation below.
                readerMissing = (reader == null);

                if (!readerMissing) {
                    // A signer without a signing time falls back to the default; message 1001 then
                    // carries code 5002 instead of a date.
                    signingTime = reader.getSigningTime(signerIndex);
                    if (null == signingTime) {
                        signingTime = defaultSigningTime;
                        certificateMessages.add(new VerificationMessage(1001, 5002));
                    }
                    else {
                        certificateMessages.add(new VerificationMessage(1001, signingTime));
                    }
                    if (reader.hasSignatureReason(signerIndex)) {
                        certificateMessages.add(
                                new VerificationMessage(1025, reader.getSignatureReason(signerIndex)));
                    }
                    String location = reader.getSignatureLocation(signerIndex);
                    if (null != location) {
                        certificateMessages.add(new VerificationMessage(1026, location));
                    }
                    String pdfContactInfo = reader.getSignatureContactInfo(signerIndex);
                    if (null != pdfContactInfo) {
                        certificateMessages.add(new VerificationMessage(1027, pdfContactInfo));
                    }
                }

                // 1007 records the time at which this verification ran.
                certificateMessages.add(new VerificationMessage(1007, new Date()));

                // External signer certificates are added to the reader before getSignerCertificate
                // is called, so they can supply a signer certificate that the signature itself
                // lacks.
                if (null != externalSigners) {
                    for (CertificateParser externalSigner : externalSigners) {
                        if (reader == null) {
                            Log.warn("External signer's certificate ignored as no signature was provided.");
                        }
                        else {
                            reader.addCertificate(externalSigner);
                        }
                    }
                }

                if (reader != null) {
                    signerCert = reader.getSignerCertificate(signerIndex);
                }
            }

            // validate the archive time stamps V3, each one separately
            if (null != reader) {
                // Each V3 archive time stamp gets its own message list, registered before
                // validation so that its block appears even when validation is skipped.
                TimeStampToken[] archiveTimeStamps = reader.getArchiveTimeStampsV3(signerIndex);
                if (null != archiveTimeStamps) {
                    for (int i = 0; i < archiveTimeStamps.length; i++) {
                        TimeStampToken tst = archiveTimeStamps[i];

                        List<VerificationMessage> atsMessages = new ArrayList<VerificationMessage>();
                        archiveTimestampListV3.add(atsMessages);

                        // Without content only message 5010 is recorded. The heading, result and
                        // separator messages are not added for that time stamp.
                        if (null == content) {
                            Log.warn("Cannot validate the archive time stamp V3 since the signed content is not available.");
                            atsMessages.add(new VerificationMessage(5010));
                        }
                        else {
                            boolean timestampValid;
                            // The hash index stored for position i must still match the current
                            // signature. If it does not, the cryptographic check is skipped and
                            // the time stamp counts as invalid.
                            if (!reader.isHashIndexValid(signerIndex, i)) {
                                timestampValid = false;
                                Log.warn("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. That means " +
                                        "a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
                                atsMessages.add(new VerificationMessage(6044));
                            }
                            else {
                                TimestampToken ts = new TimestampToken(tst);
                                byte[] documentHash = null;
                                // The reader computes the data this time stamp covers from its
                                // position i, the content and the signer index.
                                byte[] documentToVerify = reader.computeDocumentHash(i, content, signerIndex);

                                List<VerificationMessage> timestampDebug = new ArrayList<VerificationMessage>();
                                timestampValid =
                                        ts.validate(documentHash, documentToVerify, new Date(),
                                                factory.createChainValidator(signatureSize, connection),
                                                trace, debug, timestampDebug, atsMessages, 60L, readerMissing, verifyTimeStamps);
                            }
                            // Inserting at index 0 in reverse order puts the heading first.
                            // Example: validator messages [m1, m2] become [2018, 4010 or 6045, 14,
                            // m1, m2].
                            atsMessages.add(0, new VerificationMessage(14));
                            atsMessages.add(0, new VerificationMessage(timestampValid? 4010 : 6045));
                            atsMessages.add(0, new VerificationMessage(2018));
                        }
                    }
                }
            }

            // collect all (content) time stamps
            LinkedList<TimestampToken> timestamps = new LinkedList<TimestampToken>();
            if (null != reader) {
                TimeStampToken[] archiveTimeStamps = reader.getArchiveTimeStamps(signerIndex);
                if (null != archiveTimeStamps) {
                    for (TimeStampToken tst : archiveTimeStamps) {
                        timestamps.add(new TimestampToken(tst));
                    }
                }
            }
            if (null != signatureTimestamp) {
                timestamps.add(new TimestampToken(new ByteArrayInputStream(signatureTimestamp)));
            }
            for (TimestampToken ts : timestamps) {
                List<VerificationMessage> timestampMessages = new ArrayList<VerificationMessage>();
                documentTimestampList.add(timestampMessages);

                // A caller-supplied contentDigest is used only when no content is given.
                byte[] documentHash = (null == content)? contentDigest: null;
                byte[] documentToverify = content;
                // For a detached signature the time stamp is checked against the signature hash
                // from the reader instead of the content.
                if ((reader != null) && reader.isDetachedSignature()) {
                    // The signature hash is timestamped.
                    documentToverify = reader.getSignatureHash(signerIndex);
                }

                // If no content and no hash is given, compute the hash with the algorithm of the time stamp.
                if ((null == content) && (null == documentHash) && (null != timestampDigest)) {
                    // A digest already stored in timestampDigest is reused. Otherwise it is
                    // computed with this time stamp's hash algorithm and stored back, so later
                    // time stamps in this loop take that value without hashing again.
                    documentHash = timestampDigest.getDigestValue();
                    if (null == documentHash) {
                        AlgorithmIdentifier hashAlgorithm = ts.getHashAlgorithm();
                        if (null == hashAlgorithm) {
                            // This exception ends the try, and the outer catch maps it to a
                            // status.
                            throw new ServiceException("Content time stamp has no algorithm identifier.");
                        }
                        HashAlgorithm hash = CertificateVerifierFactory.createHashAlgorithm(
                                hashAlgorithm.getAlgorithmOid());
                        hash.update(timestampDigest.getData());
                        documentHash = hash.digest();
                        timestampDigest.setDigestValue(documentHash);
                    }
                }
                List<VerificationMessage> timestampDebug = new ArrayList<VerificationMessage>();
                boolean timestampValid =
                        ts.validate(documentToverify, documentHash, new Date(),
                                factory.createChainValidator(signatureSize, connection),
                                trace, debug, timestampDebug, timestampMessages, 60L, readerMissing, verifyTimeStamps);
                // Without a reader the signer certificate comes from the time stamp, so with
                // several time stamps the last one's signer wins. The signing time only moves when
                // the time stamp is valid.
                if (null == reader) {
                    // Certificate from timestamp
                    signerCert = ts.getSigner();
                }
                if (timestampValid && (null == reader)) {
                    signingTime = ts.getGenerationTime();
                }
                // The same reverse insertion as for V3 time stamps gives 2019, then 4008 or 6041,
                // then a separator, all before the validator output.
                timestampMessages.add(0, new VerificationMessage(14));
                timestampMessages.add(0, new VerificationMessage(timestampValid? 4008 : 6041));
                timestampMessages.add(0, new VerificationMessage(2019));
            }

            if (null != reader) {
                // hashedContents runs parallel to testList: each entry is the data its time stamp
                // covers, and removeFirst in the loop takes them in the same order. Reader time
                // stamps come first, each paired with the reader's time-stamped hash. The caller's
                // token comes last, paired with the raw signature bytes.
                LinkedList<byte[]> hashedContents = new LinkedList<byte[]>();
                TimeStampToken[] signatureTimeStamps = reader.getSignatureTimeStamps(signerIndex);
                LinkedList<TimestampToken> testList = new LinkedList<TimestampToken>();
                if (null != signatureTimeStamps) {
                    for (TimeStampToken tst : signatureTimeStamps) {
                        testList.add(new TimestampToken(tst));
                        hashedContents.add(reader.getTimestampedHash(signerIndex));
                    }
                }
                if (null != timestampContent) {
                    // Timestamp over the signature.
                    testList.add(new TimestampToken(new ByteArrayInputStream(timestampContent)));
                    hashedContents.add(signature);
                }
                for (TimestampToken ts : testList) {
                    byte[] hashedContent = hashedContents.removeFirst();
                    List<VerificationMessage> timestampMessages = new ArrayList<VerificationMessage>();
                    archiveTimestampList.add(timestampMessages);

                    byte[] hash = null;
                    List<VerificationMessage> timestampDebug = new ArrayList<VerificationMessage>();
                    boolean timestampValid =
                            ts.validate(hashedContent, hash, new Date(),
                                    factory.createChainValidator(signatureSize, connection),
                                    trace, debug, timestampDebug, timestampMessages, 60L, readerMissing, verifyTimeStamps);
                    // A valid signature time stamp replaces the signing time, and the last valid
                    // one in the list wins. That time is then used for the certificate chain, the
                    // attribute certificates and the OCSP date of the signer certificate.
                    if (timestampValid) {
                        signingTime = ts.getGenerationTime();
                    }
                    timestampMessages.add(0, new VerificationMessage(14));
                    timestampMessages.add(0, new VerificationMessage(timestampValid? 4002 : 6020));
                    timestampMessages.add(0, new VerificationMessage(2001));
                }
            }

            if (signerCert != null) {
                // Verify the signer certificate
                List<String> traceCertChain = new ArrayList<String>();
                List<String> debugCertChain = new ArrayList<String>();
                List<VerificationMessage> messageContainerCertificate = new ArrayList<VerificationMessage>();

                // qct is passed as the trust flag of the chain validation. Trace, debug and
                // messages are collected in local lists and merged further down.
                signerVerificationInfo = checkSignerCertificateChain(signerCert, reader, signerIndex, factory,
                        alwaysAccept, allowSelfSigned, strictTrust, qct, strictValidity, checkCrl, signingTime, signatureSize,
                        traceCertChain, debugCertChain, messageContainerCertificate, connection);

                // Retry once without the trust flag
                if ((signerVerificationInfo.getStatus() == -1) && factory.isOnlineAllowed() && factory.isRetryAllowed()) {
                    signerVerificationInfo = checkSignerCertificate(signerCert, reader, signerIndex, factory,
                            alwaysAccept, allowSelfSigned, strictTrust, strictValidity, checkCrl, signingTime, signatureSize,
                            traceCertChain, debugCertChain, messageContainerCertificate, connection);
                }

                String failureReason = "";
                boolean signatureCheckFailed = false;
                if (null != signature) {
                    // Check if signature is signed by the certificate
                    if (!signerVerificationInfo.isChainValid()) {
                        // This reassigns the parameter, so every later use of verifyTimeStamps in
                        // this method sees false once the chain is not valid.
                        verifyTimeStamps = false;
                    }
                    // The non-short-circuit & evaluates both operands. The result is true only
                    // when time stamps are still verified and the signer certificate is either
                    // trusted or the chain was found compliant.
                    boolean trusted = verifyTimeStamps & (signerCert.isTrusted() || signerVerificationInfo.isCompliant());
                    // When the signer is not trusted, the negation text is inserted into the log
                    // sentence twice.
                    String negation = trusted ? "" : (ButtonTexts.getText(10270006) + " ");
                    Log.info(ButtonTexts.getText(13000086) + negation +
                            ButtonTexts.getText(13000087) + negation +
                            ButtonTexts.getText(13000088));

                    try {
                        // A failing algorithm lookup is only logged; hashAlgorithm stays null and
                        // message 1015 is then left out.
                        HashAlgorithm hashAlgorithm = null;
                        try {
                            hashAlgorithm = reader.getDigestAlgorithm(signerIndex);
                        } catch (Exception e) {
                            Log.warn("unable to get signing algorithm: " + e.getMessage());
                        }

                        // Message 32 carries a format code: 34 for PDF, 37 for CMS, 36 for XML,
                        // and for raw data 31 when detached or 30 otherwise.
                        if (reader.isDetachedSignature()) {
                            if (pdfSignature) {
                                certificateMessages.add(new VerificationMessage(32, 34));
                            }
                            else if (cmsSignature) {
                                certificateMessages.add(new VerificationMessage(32, 37));
                            }
                            else if (xmlSignature) {
                                certificateMessages.add(new VerificationMessage(32, 36));
                            }
                            else {
                                certificateMessages.add(new VerificationMessage(32, 31));
                            }
                            // The length of the reader's digest value is reported, or -1 when
                            // there is none.
                            byte[] digest = reader.getDigestValue();
                            certificateMessages.add(new VerificationMessage(1008,
                                    Integer.toString((null == digest)? -1: digest.length)));
                            
                            if (hashAlgorithm != null) {
                                certificateMessages.add(new VerificationMessage(1015,
                                        hashAlgorithm.getAlgorithmName())); 
                            }

                            // archiveTimestamp is null unless evidence records produced results;
                            // in that case it carries the date chosen above.
                            boolean verified = reader.verifySignature(signerIndex, archiveTimestamp,
                                    factory.createChainValidator(signatureSize, connection), trusted, false,
                                    certificateMessages);
                            // Only a still undecided signatureCheck takes this result.
                            if (null == signatureCheck) {
                                signatureCheck = verified;
                            }
                        }
                        else {
                            if (pdfSignature) {
                                certificateMessages.add(new VerificationMessage(32, 34));
                            }
                            else if (cmsSignature) {
                                certificateMessages.add(new VerificationMessage(32, 37));
                            }
                            else if (xmlSignature) {
                                certificateMessages.add(new VerificationMessage(32, 36));
                            }
                            else {
                                certificateMessages.add(new VerificationMessage(32, 30));
                            }
                            if (null != signature2) {
                                certificateMessages.add(new VerificationMessage(1008,
                                        Integer.toString(signature2.length)));
                            }
                            if (hashAlgorithm != null) {
                                certificateMessages.add(new VerificationMessage(1015,
                                        hashAlgorithm.getAlgorithmName())); 
                            }
                            // For embedded signatures the reader checks against signature2 (the
                            // content for raw data, otherwise null), the time stamp digest and the
                            // content digest.
                            boolean verified =
                                    reader.verifyTimestamp(signerIndex, signature2, timestampDigest, contentDigest, null,
                                            archiveTimestamp, trusted, certificateMessages);

                            if (null == signatureCheck) {
                                signatureCheck = verified;
                            }
                        }
                    }
                    catch (CertificateValidationException certificateValidationException) {
                        // A certificate validation failure makes the signature fail.
                        // signatureCheckFailed lets the status chain below report it as 10, and
                        // failureReason is added to the trace.
                        signatureCheck = false;
                        signatureCheckFailed = true;
                        failureReason = certificateValidationException.getMessage();
                    }

                    // Report the signature value and the message digest
                    try {
                        // The reported digest is SHA-256 over the content for raw signatures and
                        // over the whole signature bytes for the other formats. Raw data without
                        // content gives the digest of empty input.
                        Sha256Digest sha256Digest = new Sha256Digest();
                        if (!pdfSignature && !xmlSignature && !cmsSignature) {
                            if (signature2 != null) {
                                sha256Digest.update(signature2);
                            }
                        }
                        else if (signature != null) {
                            sha256Digest.update(signature);
                        }
                        byte[] digest = sha256Digest.digest();
                        // The signature value (1051) and the digest (1050) are reported as hex. A
                        // ParseException while reading the value marks the signature check as
                        // failed.
                        byte[] signatureValue = reader.getSignatureValue(signerIndex);
                        certificateMessages.add(new VerificationMessage(1051,
                                HexEncoder.encode(signatureValue)));
                        certificateMessages.add(new VerificationMessage(1050,
                                HexEncoder.encode(digest)));
                    } catch (ParseException parseException) {
                        Log.logException(parseException);
                        signatureCheck = false;
                    }

                    if (certCheckResult != null) {
                        // A null isQualified counts as not qualified, and the device flag only
                        // counts for qualified certificates. This gives six outcomes: QSCD 1053 if
                        // sealed or 1052, qualified 1054 if sealed or 1055, otherwise 1056 if
                        // sealed or 1057.
                        boolean isQualified = Boolean.TRUE.equals(certCheckResult.isQualified());
                        boolean qscd = isQualified && certCheckResult.isPrivKeyInQualifiedSignatureCreationDevice();
                        boolean isSealed = certCheckResult.isSeal();

                        VerificationMessage message;
                        // show qualification status
                        if (qscd)
                        {
                            if (isSealed) {
                                message = new VerificationMessage(1053);
                            } else {
                                message = new VerificationMessage(1052);
                            }
                        }
                        else if (isQualified)
                        {
                            if (isSealed) {
                                message = new VerificationMessage(1054);
                            } else {
                                message = new VerificationMessage(1055);
                            }
                        }
                        else
                        {
                            if (isSealed) {
                                message = new VerificationMessage(1056);
                            } else {
                                message = new VerificationMessage(1057);
                            }
                        }
                        // "c8fdcd" marks the positive outcomes in this block; "dce455" marks the
                        // negative outcomes for visible content and the trusted list.
                        message.setBackgroundColor("c8fdcd");
                        complianceMessages.add(message);

                        if (!certCheckResult.isVisibleContentChanged()) {
                            message = new VerificationMessage(1063);
                            message.setBackgroundColor("c8fdcd");
                        } else {
                            message = new VerificationMessage(1064);
                            message.setBackgroundColor("dce455");
                        }
                        complianceMessages.add(message);

                        if (certCheckResult.isEidasTrustedListUsed()) {
                            message = new VerificationMessage(1058);
                            message.setBackgroundColor("c8fdcd");
                        } else {
                            message = new VerificationMessage(1059);
                            message.setBackgroundColor("dce455");
                        }
                        complianceMessages.add(message);

                        // 1060 and 1061 are added only when their flag is true, and 1062 only when
                        // both hold, so a negative result for these checks leaves no message.
                        if (certCheckResult.isOcspRespFromSigUsed()) {
                            message = new VerificationMessage(1060);
                            message.setBackgroundColor("c8fdcd");
                            complianceMessages.add(message);
                        }

                        if (certCheckResult.isCertChainFoundInSig()) {
                            message = new VerificationMessage(1061);
                            message.setBackgroundColor("c8fdcd");
                            complianceMessages.add(message);
                        }

                        if (certCheckResult.isOcspRespFromSigUsed() && certCheckResult.isCertChainFoundInSig()) {
                            message = new VerificationMessage(1062);
                            message.setBackgroundColor("c8fdcd");
                            complianceMessages.add(message);
                        }
                    }
                }

                // Only Boolean.TRUE counts as valid, so a still-null signatureCheck is reported as
                // invalid.
                boolean signatureValid = Boolean.TRUE.equals(signatureCheck);
                String statusString = signatureValid? ButtonTexts.getText(90000076) :
                        ButtonTexts.getText(10270002);
                trace.add(statusString + ButtonTexts.getText(10050010) +
                        signerCert.getSubjectName().toDisplayString() +
                        ButtonTexts.getText(10050011) + (signatureValid ? "" : " " + failureReason));

                // The debug dump uses the raw reader's own display form when the reader is a
                // RawEntryReader.
                if (null != signature) {
                    if (reader instanceof RawEntryReader) {
                        debug.add(((RawEntryReader) reader).toDisplayString("", false, false));
                    } else {
                        debug.add(reader.toString());
                    }

                    try {
                        // An integrity failure overrides any earlier positive signature result and
                        // is reported as 6040 with the exception text.
                        reader.checkIntegrity();
                    } catch (Exception e) {
                        signatureCheck = false;
                        trace.add(ButtonTexts.getText(60006040) + " " + e.getMessage());
                        certificateMessages.add(new VerificationMessage(6040, e.getMessage()));
                    }

                    // For detached non-PDF data with signature2 set (raw signatures only), the
                    // content is compared directly with the reader's digest value, replacing any
                    // earlier decision.
                    if (reader.isDetachedSignature() && (null != signature2) && !pdfSignature) {
                        externalSignatureMode = !Arrays.equals(signature2, reader.getDigestValue());
                    }
                    // A true mismatch forces the signature check to fail. The trace and message
                    // 6021 or 35 report the outcome either way.
                    if (null != externalSignatureMode) {
                        if (externalSignatureMode) {
                            signatureCheck = false;
                        }
                        trace.add(ButtonTexts.getText(10270005) + " " +
                                (externalSignatureMode.booleanValue() ? ButtonTexts.getText(10270006) : "") + " " +
                                ButtonTexts.getText(10270007));

                        certificateMessages.add(new VerificationMessage(externalSignatureMode.booleanValue() ? 6021 : 35));
                        // externalSignatureMode is only set when content, or signature2 (which is
                        // the content), is non-null, so content is non-null here.
                        debug.add("Signed document of " + content.length + " bytes length.");
                    }
                }

                // add details of the PDF signature (if present)
                if ((reader != null) && pdfSignature) {
                    // A reader passed in for PDF data must be a PdfSignatureData for this cast.
                    // SubFilter is decoded as UTF-8, the other dictionary entries as ISO-8859-1.
                    PdfDictionary dictionary = ((PdfSignatureData) reader).getDictionary(signerIndex);

                    // SubFilter
                    if (dictionary.hasEntry("SubFilter")) {
                        certificateMessages.add(new VerificationMessage(1024,
                                dictionary.getEntry("SubFilter", "UTF-8")));
                    }

                    // Name
                    if (dictionary.hasEntry("Name")) {
                        certificateMessages.add(new VerificationMessage(1020,
                                dictionary.getEntry("Name", "ISO-8859-1")));
                    }

                    // Reason
                    if (dictionary.hasEntry("Reason")) { 
                        certificateMessages.add(new VerificationMessage(1022,
                                dictionary.getEntry("Reason", "ISO-8859-1")));
                    }

                    // Notarization
                    if (dictionary.hasEntry("Notarization")) { 
                        certificateMessages.add(new VerificationMessage(1023,
                                dictionary.getEntry("Notarization", "ISO-8859-1")));
                    }

                    // ContactInfo
                    if (dictionary.hasEntry("ContactInfo")) {
                        certificateMessages.add(new VerificationMessage(1021,
                                dictionary.getEntry("ContactInfo", "ISO-8859-1")));
                    }

                    // Location
                    if (dictionary.hasEntry("Location")) {
                        certificateMessages.add(new VerificationMessage(1028,
                                dictionary.getEntry("Location", "ISO-8859-1"))); 
                    }
                }

                // signatureOk starts from the chain result (1 means valid) and the key usage, and
                // is only lowered afterwards by attribute certificate and OCSP errors.
                boolean signatureOk = (signerVerificationInfo.getStatus() == 1) && signerVerificationInfo.isKeyUsageValid();
                
                // The chain output gathered by the certificate check is merged here, after the
                // signature checks above wrote their own entries.
                trace.addAll(traceCertChain);
                debug.addAll(debugCertChain);
                reportMessages.addAll(messageContainerCertificate);

                // check the certificate chains of all attribute certificates
                boolean attributeCertError = false;
                // Each attribute certificate gets heading 2003 and its own chain validation; any
                // result other than 1 makes signatureOk false.
                if (reader != null) {
                    for (AttributeCertificate attributeCertificate : reader.getAttributeCertificates(signerCert, signerIndex)) {
                        reportMessages.add(new VerificationMessage(2003));
                        List<Certificate> attributeCertChain = new ArrayList<Certificate>();
                        if (factory.createChainValidator(signatureSize, connection).validateAttributeCertificate(
                                attributeCertificate, signingTime, trace, debug, attributeCertChain, reportMessages,
                                alwaysAccept, allowSelfSigned, strictTrust, strictValidity) != 1) {
                            signatureOk = false;
                        }

                        // The list size is taken after this certificate's chain messages, so
                        // inserting at this index places its OCSP block directly after them.
                        int existingOcspResponses = reportMessages.size();
                        List<VerificationMessage> attributeCertChainInfo = new ArrayList<VerificationMessage>();
                        boolean ocspResponseFound = false;
                        if ((null != ocspRequestSend) || (null != certificateSource)) {
                            if (attributeCertChain.isEmpty()) {
                                Log.warn("No CA cert is known for the attribute certificate -> no OCSP request possible");
                            } else {
                                // Each chain entry is paired with the next one as its issuer, so a
                                // chain of n certificates gives n-1 checks and a single-entry
                                // chain gives none. The first pair is checked at the signing time,
                                // later pairs at the validity end of their issuer. Example: chain
                                // [A, B, C] checks A against B at signingTime and B against C at
                                // C's validity end.
                                for (int i = 0; i < (attributeCertChain.size() - 1); i++) {
                                    byte[] ocspResponse = null;

                                    Certificate caCert = attributeCertChain.get(i);
                                    CertificateParser issuerCert = (CertificateParser) attributeCertChain.get(i + 1);

                                    byte[] caCertEncodedKey = caCert.getEncodedKey();

                                    Date intermediateDate;
                                    if (i > 0) {
                                        intermediateDate = issuerCert.getValidityEnd();
                                    }
                                    else {
                                        intermediateDate = signingTime;
                                    }

                                    Log.info("Revocation in the attribute certificate chain will be checked for the date: " + intermediateDate);

                                    // A live OCSP request is tried first, then a response embedded
                                    // in the signature. The cache entry is only used when neither
                                    // yields a response.
                                    if (null != ocspRequestSend) {
                                        // send OCSP request
                                        ocspResponse = ocspRequestSend.sendRequest(caCertEncodedKey);
                                    }
                                    if (null == ocspResponse) {
                                        // take OCSP response from the signature if it is there
                                        ocspResponse = reader.findOcspResponse(caCertEncodedKey, signerIndex);
                                    }

                                    OcspCacheEntry ocspCacheEntry = null;
                                    if (null != certificateSource) {
                                        ocspCacheEntry = certificateSource.findCacheEntry(caCertEncodedKey);
                                    }

                                    List<VerificationMessage> ocspMessages = new ArrayList<VerificationMessage>();
                                    if (null != ocspResponse) {
                                        ocspMessages.add(new VerificationMessage(2016));
                                        ocspResponseFound = true;

                                        OcspValidator validatorOcsp = factory.createOcspValidator(connection);
                                        OcspResponse ocspRespTmp = new OcspResponse(ocspResponse);
                                        ocspRespTmp.setCacheTime(intermediateDate);
                                        ocspRespTmp.setExtensions(ocspMessages);
                                        try {
                                            validatorOcsp.validate(caCert, issuerCert, ocspRespTmp.getBasicResponse(), ocspRespTmp,
                                                    factory.createChainValidator(signatureSize, connection), null, onlineCheck);
                                        } catch (Exception e) {
                                            // Code 308 is treated as an invalid certificate and
                                            // always counts as an error; any other failure counts
                                            // only when detailedOutput is set.
                                            if ((e instanceof ServiceException) && ((ServiceException)e).getCode() == 308)
                                            {
                                                Log.warn("Attribute certificate is not valid: " + e.getMessage());
                                                attributeCertError = true;
                                            }
                                            else
                                            {
                                                Log.warn("The OCSP response for an attribute certificate cannot be evaluated: " + e.getMessage());
                                                Log.logException(e);
                                                attributeCertError |= detailedOutput;
                                            }
                                        }

                                        // collect error messages of the OcspResponse if present
                                        List<String> warnings = ocspRespTmp.getWarnings();
                                        if (null != warnings) {
                                            trace.addAll(warnings);
                                        }
                                    }
                                    else if (ocspCacheEntry != null) {
                                        // take status from CacheEntry
                                        boolean cacheError = ocspCacheEntry.getProducedAt() != null;
                                        // A cache entry counts as an error (6026) when it has a
                                        // producedAt date and as good (4004) when it has none.
                                        // Either way it counts as a found response.
                                        attributeCertError |= cacheError;
                                        ocspMessages.add(new VerificationMessage(2017));
                                        ocspMessages.add(new VerificationMessage(cacheError ? 6026 : 4004,
                                                ocspCacheEntry.getThisUpdate()));
                                        ocspResponseFound = true;
                                    }

                                    CollectionHelpers.addAllTo(ocspMessages, attributeCertChainInfo);

                                    // check the ocsp status
                                    signatureOk &= !attributeCertError;
                                }
                            }
                        }
                        // With no response from any source, the block gets heading 2016 and
                        // message 5006.
                        if (!ocspResponseFound) {
                            attributeCertChainInfo.add(new VerificationMessage(2016));
                            attributeCertChainInfo.add(new VerificationMessage(5006));
                        }
                        // insert the OCSP messages of the attribute certificate chain after its chain messages
                        reportMessages.addAll(existingOcspResponses, attributeCertChainInfo);
                    }
                }

                // The signer chain gets the same OCSP treatment as the attribute certificates.
                // Here the signer's own pair (i == 0) decides signerOcspResponse,
                // messageSignerOcsp and whether a response counts as found.
                int existingOcspResponses = reportMessages.size();
                List<VerificationMessage> certChainInfo = new ArrayList<VerificationMessage>();
                boolean ocspResponseFound = false;
                boolean certVerificationError = false;
                if ((null != ocspRequestSend) || (null != certificateSource)) {
                    Certificate[] certChainSignatureCert = signerVerificationInfo.getChain();
                    // A null chain skips every OCSP check, so the not-found messages below are
                    // added.
                    if (certChainSignatureCert == null) {
                        Log.warn("No CA cert is known for the certificate -> no OCSP request possible");
                    }
                    else {
                        for (int i = 0; i < (certChainSignatureCert.length - 1); i++) {
                            byte[] ocspResponse = null;

                            Certificate caCert = certChainSignatureCert[i];
                            CertificateParser issuerCert = (CertificateParser) certChainSignatureCert[i + 1];

                            byte[] caCertEncodedKey = caCert.getEncodedKey();

                            if (null != ocspRequestSend) {
                                // send OCSP request
                                ocspResponse = ocspRequestSend.sendRequest(caCertEncodedKey);
                            }
                            // Unlike the attribute branch, the reader may be null here, so the
                            // embedded response is only searched when a reader exists.
                            if ((null == ocspResponse) && (null != reader)) {
                                // take OCSP response from the signature if it is there
                                ocspResponse = reader.findOcspResponse(caCertEncodedKey, signerIndex);
                            }

                            OcspCacheEntry ocspCacheEntry = null;
                            if (null != certificateSource) {
                                ocspCacheEntry = certificateSource.findCacheEntry(caCertEncodedKey);
                            }

                            List<VerificationMessage> ocspMessages = new ArrayList<VerificationMessage>();
                            if (null != ocspResponse) {
                                // 2005 heads the signer certificate's own check, and 2020 heads
                                // the checks of its issuers.
                                ocspMessages.add(new VerificationMessage(i == 0 ? 2005 : 2020));

                                OcspValidator validatorOcsp = factory.createOcspValidator(connection);
                                OcspResponse ocspRespTmp = new OcspResponse(ocspResponse);

                                if (i == 0) {
                                    signerOcspResponse = ocspRespTmp;
                                    ocspResponseFound = true;
                                }

                                Date intermediateDate;
                                if (i > 0)
                                {
                                    intermediateDate = issuerCert.getValidityEnd();
                                }
                                else
                                {
                                    intermediateDate = signingTime;
                                }

                                Log.info("Revocation in the signature certificate chain will be checked for the date: " + intermediateDate);

                                ocspRespTmp.setCacheTime(intermediateDate);
                                ocspRespTmp.setExtensions(ocspMessages);
                                try {
                                    validatorOcsp.validate(caCert, issuerCert, ocspRespTmp.getBasicResponse(), ocspRespTmp,
                                            factory.createChainValidator(signatureSize, connection), null, onlineCheck);
                                    if (0 == i) {
                                        // Index 0 of ocspMessages is the heading added above, so
                                        // index 1 is the entry that follows it. A verified
                                        // response replaces that entry with 5005.
                                        messageSignerOcsp = ocspMessages.size() > 1? ocspMessages.get(1) : null;
                                        if (ocspRespTmp.isVerified()) {
                                            messageSignerOcsp = new VerificationMessage(5005);
                                        }
                                    }
                                } catch (Exception e) {
                                    if ((e instanceof ServiceException) && ((ServiceException)e).getCode() == 308)
                                    {
                                        Log.warn("Certificate is not valid: " + e.getMessage());
                                        certVerificationError = true;
                                    }
                                    else
                                    {
                                        Log.warn("The OCSP response cannot be evaluated: " + e.getMessage());
                                        Log.logException(e);
                                        certVerificationError |= detailedOutput;
                                    }
                                    if (0 == i) {
                                        // On failure the last message in the block becomes the
                                        // signer's OCSP message.
                                        messageSignerOcsp = !ocspMessages.isEmpty()? ocspMessages.get(ocspMessages.size() - 1) : null;
                                    }
                                }

                                // collect error messages of the OcspResponse if present
                                List<String> warnings = ocspRespTmp.getWarnings();
                                if (null != warnings) {
                                    trace.addAll(warnings);
                                }
                            }
                            else if (ocspCacheEntry != null) {
                                // take status from CacheEntry
                                boolean cacheError = (ocspCacheEntry.getProducedAt() != null);
                                // For i == 0 the cache message also becomes the signer's OCSP
                                // message shown in the compliance block.
                                certVerificationError |= cacheError;
                                ocspMessages.add(new VerificationMessage(2007));
                                VerificationMessage messageOcspCache = new VerificationMessage(cacheError ? 6026 : 4004,
                                        ocspCacheEntry.getThisUpdate());
                                ocspMessages.add(messageOcspCache);

                                if (i == 0) {
                                    messageSignerOcsp = messageOcspCache;
                                    ocspResponseFound = true;
                                }
                            }

                            CollectionHelpers.addAllTo(ocspMessages, certChainInfo);

                            // check the ocsp status
                            signatureOk &= !certVerificationError;
                        }
                    }
                }
                // Without a signer response, 5006 is both listed in the chain block and used as
                // the signer's OCSP message in the compliance block.
                if (!ocspResponseFound) {
                    certChainInfo.add(new VerificationMessage(2005));
                    messageSignerOcsp = new VerificationMessage(5006);
                    certChainInfo.add(messageSignerOcsp);
                }
                // insert the OCSP messages of the signer certificate chain after the chain messages
                reportMessages.addAll(existingOcspResponses, certChainInfo);

                // create messages for the signer certificate
                List<VerificationMessage> messageSignerCertificateError = new ArrayList<VerificationMessage>();
                // These messages describe the signer certificate and are later put in front of the
                // chain and OCSP messages.
                messageSignerCertificateError.add(new VerificationMessage(2004));

                // add the formatted subject line
                messageSignerCertificateError.add(new VerificationMessage(1000,
                        signerCert.getSubjectName().formatDisplay(false)));

                if (signerCert.isExpired()) {
                    messageSignerCertificateError.add(new VerificationMessage(5007));
                }

                // organization
                String entryName = signerCert.getSubjectName().getOrganization();
                // Each subject attribute is reported only when present, in a fixed order from
                // organization to email.
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1016, entryName));
                }

                // organizationUnit
                entryName = signerCert.getSubjectName().getOrganizationalUnit();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1017, entryName));
                }

                // state or province
                entryName = signerCert.getSubjectName().getState();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1030, entryName));
                }

                // locality
                entryName = signerCert.getSubjectName().getLocality();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1031, entryName));
                }

                // common name
                entryName = signerCert.getSubjectName().getCommonName();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1032, entryName));
                }

                // country
                entryName = signerCert.getSubjectName().getCountry();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1033, entryName));
                }

                // serialNumber
                entryName = signerCert.getSubjectName().getSerialNumber();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1034, entryName));
                }

                entryName = signerCert.getSubjectName().getEmail();
                if (null != entryName) {
                    messageSignerCertificateError.add(new VerificationMessage(1035, entryName));
                }

                // add personal information here
                SignerDetails signerDetails = signerCert.getSignerDetails();
                // Personal details are only reported when the certificate provides them.
                if (null != signerDetails) {
                    // date of birth
                    Date time = signerDetails.getDateOfBirth();
                    if (null != time) {
                        // The date of birth renders as day.month.four-digit year in the default
                        // time zone.
                        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                        messageSignerCertificateError.add(new VerificationMessage(1036,
                                format.format(time)));
                    }

                    // place of birth
                    String placeOfBirth = signerDetails.getPlaceOfBirth();
                    if (null != placeOfBirth) {
                        messageSignerCertificateError.add(new VerificationMessage(1037, placeOfBirth));
                    }

                    // id number
                    String idNumber = signerDetails.getIdNumber();
                    if (null != idNumber) {
                        messageSignerCertificateError.add(new VerificationMessage(1038, idNumber));
                    }

                    // document number
                    String documentNumber = signerDetails.getDocumentNumber();
                    if (null != documentNumber) {
                        messageSignerCertificateError.add(new VerificationMessage(1039, documentNumber));
                    }
                }

                // add policy identifier message
                String message;
                // Policy identifier and qualified statement are each added only when the
                // certificate has one.
                message = signerCert.getPolicyIdentifier();
                if (null != message) {
                    messageSignerCertificateError.add(new VerificationMessage(1012, message));
                }

                message = signerCert.getQualifiedStatement();
                if (null != message) {
                    messageSignerCertificateError.add(new VerificationMessage(1018, message));
                }

                // check key usage
                if (!signerVerificationInfo.isKeyUsageValid()) {
                    // Key usage was already folded into signatureOk; this only adds 6031 to the
                    // signer block.
                    Log.error("Certificate of the signer does not have the required key usage bits for signature creation.");
                    messageSignerCertificateError.add(new VerificationMessage(6031));
                }

                if (signatureOk) {
                    // qct is recomputed from the certificate's trust flag only when the
                    // certificate checks passed; this reassigns the parameter.
                    qct = signerCert.isTrusted();

                    if (null != signerVerificationInfo.getRevocationReason()) {
                        int reason = signerVerificationInfo.getRevocationReason();
                        // The revocation reason selects its text by offset: for example, reason 3
                        // reads text 10100003.
                        String revReason = ButtonTexts.getText(10100000 + reason);

                        messageSignerCertificateError.add(new VerificationMessage(1002, revReason));

                        // An untrusted certificate is still taken as trusted when the reason value
                        // is 0, 1, 3 or 6. Any other value, such as the 8 set for test
                        // certificates, leaves it untrusted.
                        if (!qct) {
                            qct = (reason == 0)
                                    || (reason == 1)
                                    || (reason == 3)
                                    || (reason == 6);
                        }
                    }
                }

                // qct is compared with FALSE, so a null qct (as from verify when signatureOk is
                // false) adds no 1010 message. With strictTrust, an untrusted signer later
                // replaces the status message with 6030.
                if (Boolean.FALSE.equals(qct)) {
                    messageSignerCertificateError.add(new VerificationMessage(1010));
                    if (strictTrust) {
                        revoked = true;
                    }
                }

                // Without unlimited validity, 1040 is added. With strictValidity the status
                // message later becomes 6051, accompanied by 6052.
                if (!signerCert.isUnlimitedValidity()) {
                    messageSignerCertificateError.add(new VerificationMessage(1040));
                    if (strictValidity) {
                        notValid = true;
                    }
                }
                if (null != reader) {
                    String[] signaturePolicies = reader.getNotices(signerIndex);
                    if (null != signaturePolicies) {
                        // An empty notices array adds 5008; a null one adds nothing.
                        if (signaturePolicies.length < 1) {
                            messageSignerCertificateError.add(new VerificationMessage(5008));
                        }
                        for (String notice : signaturePolicies) {
                            messageSignerCertificateError.add(new VerificationMessage(5003, notice));
                        }
                    }

                    reportMessages.addAll(0, messageSignerCertificateError);

                    // see if signature-, OCSP and certificate-check was ok
                    boolean documentMismatch = false;
                    if (null != externalSignatureMode) {
                        documentMismatch = externalSignatureMode;
                    }
                    // The status is decided by the first matching case. A checked signature with
                    // an OCSP or attribute error gives 7 even if everything else passed. Checked
                    // with signatureOk gives 1. Checked, not ok and accept false gives 3. Checked,
                    // not ok and accept true falls through to 2, because a mismatch or a
                    // validation exception would already have made signatureCheck false.
                    boolean signatureChecked = Boolean.TRUE.equals(signatureCheck);
                    if (signatureChecked && (certVerificationError || attributeCertError))
                    {
                        status = 7;
                    }
                    else if (signatureChecked && signatureOk)
                    {
                        status = 1;
                    }
                    else if (signatureChecked && !accept)
                    {
                        status = 3;
                    }
                    else if (documentMismatch)
                    {
                        status = -4;
                    }
                    else if (signatureCheckFailed)
                    {
                        status = 10;
                    }
                    else
                    {
                        status = 2;
                    }
                }
                else {
                    // Without a reader (external signer or time stamp only), a caller-supplied
                    // signature time stamp decides between 13 and 14. Otherwise checked with
                    // signatureOk gives 4, and checked with accept false gives 5. Any other
                    // combination leaves status at -1.
                    reportMessages.addAll(0, messageSignerCertificateError);
                    boolean signatureChecked = Boolean.TRUE.equals(signatureCheck);
                    if (null != signatureTimestamp) {
                        status = signatureChecked ? 13 : 14;
                    }
                    else if (signatureChecked && signatureOk)
                    {
                        status = 4;
                    }
                    else if (signatureChecked && !accept)
                    {
                        status = 5;
                    }
                }
            }
            else if (evidenceValid) {
                status = 11;
            }
            else {
                status = 12;
            }
        }
        // Catch any other exceptions and return the results collected so far.
        catch (Exception e) {
            // Exceptions keep the messages gathered so far. An unsupported algorithm gives -8 with
            // its detail text, an ErrorCodeException supplies its own code, and anything else
            // gives -2.
            Log.logException(e);
            if (e instanceof UnsupportedAlgorithmException) {
                errorText = ((UnsupportedAlgorithmException) e).getDetailMessage();
                status = -8;
            }
            else if (e instanceof ErrorCodeException) {
                status = ((ErrorCodeException) e).getErrorCode();
            }
            else {
                status = -2;
            }
        }

        // The body is assembled front-first: certificate messages, the CMS no-content block, the
        // compliance block and the 2006 heading are each inserted at index 0, so the last
        // insertion ends up on top. Resulting order: 3000, 2006, status message, compliance block,
        // no-content block, certificate messages, signer and chain messages, evidence block, time
        // stamp blocks, separator, 1009.
        if (null != messageSignatureTimestamp) {
            reportMessages.add(new VerificationMessage(14));
            CollectionHelpers.addAllTo(messageSignatureTimestamp, reportMessages);
        }
        reportMessages.addAll(0, certificateMessages);
        if (null != cmsNoContentMessage) {
            reportMessages.add(0, new VerificationMessage(14));
            reportMessages.add(0, cmsNoContentMessage);
            reportMessages.add(0, new VerificationMessage(14));
        }
        // The signer's OCSP outcome joins the compliance block, so that block exists whenever a
        // signer OCSP message was set, even without a CertificateCheckResult.
        if (null != messageSignerOcsp) {
            // Add OCSP check on signer certificate to the compliance information
            complianceMessages.add(messageSignerOcsp);
        }

        // put the compliance information into a block
        if (!complianceMessages.isEmpty()) {
            reportMessages.add(0, new VerificationMessage(14));
            reportMessages.addAll(0, complianceMessages);
            reportMessages.add(0, new VerificationMessage(14));
        }
        reportMessages.add(0, new VerificationMessage(2006));

        // calculate the status message
        int statusMessage;
        // Status values without their own case, such as -1, -2, -4, 2, 3 and codes from an
        // ErrorCodeException, share 6022.
        switch (status) {
            case -8:
            case 10:
                statusMessage = 6027;
                break;
            case 1:
                statusMessage = 4001;
                break;
            case 4:
                statusMessage = 4003;
                break;
            case 5:
                statusMessage = 6022;
                break;
            case 7:
                statusMessage = 6025;
                break;
            case 11:
                statusMessage = 4007;
                break;
            case 12:
                statusMessage = 6038;
                break;
            case 13:
                statusMessage = 4008;
                break;
            case 14:
                statusMessage = 6041;
                break;
            default:
                statusMessage = 6022;
                break;
        }

        // Later checks override earlier ones: a revoked signer from the chain lookup (6032) beats
        // 6051, which beats 6030.
        if (revoked) {
            statusMessage = 6030;
        }
        if (notValid) {
            statusMessage = 6051;
        }
        if ((null != signerVerificationInfo) && signerVerificationInfo.isRevoked()) {
            statusMessage = 6032;
        }
        // Index 1 places the status message directly after the 2006 heading, and 6052 is then
        // inserted before it. 6052 only accompanies 6051, so it is absent when 6032 has replaced
        // 6051.
        reportMessages.add(1, new VerificationMessage(statusMessage));
        if (statusMessage == 6051) {
            reportMessages.add(1, new VerificationMessage(6052));
        }

        // The per-time-stamp blocks go after the main body, each already headed by its own heading
        // and result message.
        for (List<VerificationMessage> archiveTimestampV3 : archiveTimestampListV3) {
            reportMessages.addAll(archiveTimestampV3);
        }

        for (List<VerificationMessage> timestamp : documentTimestampList) {
            reportMessages.addAll(timestamp);
        }

        for (List<VerificationMessage> timestamp : archiveTimestampList) {
            reportMessages.addAll(timestamp);
        }

        // A separator and the closing 1009 message end the report; copyReportMessages drops this
        // 1009 when merging reports.
        reportMessages.add(new VerificationMessage(14));
        reportMessages.add(new VerificationMessage(1009));

        reportMessages.add(0, new VerificationMessage(3000));

        // The revocation reason comes from the last chain check, or is null when no signer
        // certificate was checked.
        Integer revocationReason = (signerVerificationInfo == null) ? null : signerVerificationInfo.getRevocationReason();
        return new VerificationResult(status, trace, debug, reportMessages,
                signerOcspResponse, revocationReason, errorText);
    }

    /**
     * Check a signature certificate chain without a trust flag.
     * @param signerCert signer certificate.
     * @param reader the signature reader providing trust anchors; can be null.
     * @param signatureIndex the signer index.
     * @param factory for chain validation.
     * @param signingTime signing date for validation.
     * @param signatureSize signature size.
     * @param trace return parameter for trace.
     * @param debug return parameter for debug output.
     * @param errorList return parameter for messages.
     * @return the verification info of the signer.
     * @throws ServiceException if no chain validator is available.
     * @throws ParseException if any parsing error occurs.
     */
    private static SignerVerificationInfo checkSignerCertificate(CertificateParser signerCert,
            EntryReader reader,
            int signatureIndex,
            ValidatorFactory factory,
            boolean alwaysAccept,
            boolean allowSelfSigned,
            boolean strictTrust,
            boolean strictValidity,
            boolean checkCRL,
            Date signingTime,
            Long signatureSize,
            List<String> trace,
            List<String> debug,
            List<VerificationMessage> errorList,
            Connection connection)
            throws ServiceException, ParseException {
        // Identical to the chain check except that no trust flag is passed; verifyDetailed uses
        // this to retry a chain result of -1.
        return checkSignerCertificateChain(signerCert, reader, signatureIndex, factory, alwaysAccept, allowSelfSigned,
                strictTrust, null, strictValidity, checkCRL, signingTime, signatureSize, trace, debug, errorList, connection);
    }

    /**
     * Check a signature certificate chain.
     * @param signerCert signer certificate.
     * @param reader the signature reader providing trust anchors; can be null.
     * @param signatureIndex the signer index.
     * @param factory for chain validation.
     * @param trusted trust flag passed to the chain validation; can be null.
     * @param signingTime signing date for validation.
     * @param signatureSize signature size.
     * @param trace return parameter for trace.
     * @param debug return parameter for debug output.
     * @param errorList return parameter for messages.
     * @return the verification info of the signer.
     * @throws ServiceException if no chain validator is available.
     * @throws ParseException if any parsing error occurs.
     */
    private static SignerVerificationInfo checkSignerCertificateChain(CertificateParser signerCert,
            EntryReader reader,
            int signatureIndex,
            ValidatorFactory factory,
            boolean alwaysAccept,
            boolean allowSelfSigned,
            boolean strictTrust,
            Boolean trusted,
            boolean strictValidity,
            boolean checkCRL,
            Date signingTime,
            Long signatureSize,
            List<String> trace,
            List<String> debug,
            List<VerificationMessage> errorList,
            Connection connection)
            throws ServiceException, ParseException {

        if (null != errorList) {
            // 2002 heads the certificate messages that the path validation appends to the same
            // list.
            errorList.add(new VerificationMessage(2002));
        }

        // At least one of the digitalSignature, nonRepudiation bits must be set
        boolean keyUsageValid = true;
        // crlCheck starts from the caller's flag and can only be turned off below.
        boolean crlCheck = checkCRL;
        CertExtension[] keyUsageExtensions = signerCert.getExtensions(
                Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
        // A missing keyUsage extension leaves the key usage valid, and more than one makes it
        // invalid. With exactly one, digitalSignature or nonRepudiation is enough, and
        // nonRepudiation also turns off the CRL check. Example: checkCRL true with nonRepudiation
        // set gives crlCheck false.
        if (null != keyUsageExtensions) {
            // There cannot be more than one KEYUSAGE extension.
            if (1 != keyUsageExtensions.length) {
                Log.error("Certificate of the signer contains several keyUsage extensions.");
                keyUsageValid = false;
            }
            else {
                KeyUsageExtension keyUsage = (KeyUsageExtension) keyUsageExtensions[0];
                keyUsageValid = keyUsage.hasDigitalSignature() || keyUsage.hasNonRepudiation();
                crlCheck &= !keyUsage.hasNonRepudiation();
            }
        }

        // validate signer certificate
        List<Certificate> certCaInfoList = new ArrayList<Certificate>();
        CertificateChainValidator certChainValidator = factory.createChainValidator(signatureSize, connection);
        if (null == certChainValidator) {
            // This ServiceException reaches verifyDetailed's outer catch.
            throw new ServiceException("cert chain validator is null");
        }
        // Anchors carried in the signature are added to this validator before the path is built.
        if (null != reader) {
            // Add trust anchors detected in the signature itself
            certChainValidator.addTrustAnchors(reader.getTrustAnchors(signatureIndex));
        }
        // The validator fills certCaInfoList with the chain it built. Its integer result is the
        // status that verifyDetailed tests against 1 and -1.
        int status = certChainValidator.validateCertificatePath(signerCert,
                signingTime,
                trace,
                debug,
                certCaInfoList,
                errorList,
                alwaysAccept,
                allowSelfSigned,
                strictTrust,
                trusted,
                strictValidity);
        Certificate[] certChain = certCaInfoList.toArray(new Certificate[0]);

        // Look up the status of the issuers in the chain.
        boolean revoked = false;
        boolean compliant = false;
        Integer revocationReason = null;
        // For each chain entry except the last, the CA status is looked up by that entry's issuer
        // hash, and the first entry with a known value stops the loop. Bit tests on that value set
        // revoked and compliant. A single-entry chain, or no known value, leaves both false and
        // the reason null.
        if (!signerCert.isTestCertificate()) {
            for (int i = 0; i < certChain.length - 1; i++) {
                Certificate currentCert = certChain[i];
                IssuerKey issuer = new IssuerKey(currentCert.getIssuerHash(), null);
                revocationReason = certChainValidator.getCaCertsAndInfo().lookupStatus(issuer);
                if (null != revocationReason) {
                    revoked = KeyUsageUtils.hasDigitalSignatureBit(revocationReason.intValue());
                    compliant = KeyUsageUtils.hasNonRepudiationBit(revocationReason.intValue());
                    break;
                }
            }
        } else {
            Log.warn("Signature certificate seems to be a Medisign TEST certificate.");
            // Test certificates skip the lookup and get the fixed reason 8, with revoked and
            // compliant left false.
            revocationReason = 8;
        }

        return new SignerVerificationInfo(keyUsageValid, crlCheck, status, revoked, compliant, certChain, revocationReason);
    }

    /**
     * Convert a verify report into HTML format.
     *
     * @param language The language of the message texts.
     * @return The report in HTML format.
     */
    public static String toHtmlReport(List<VerificationMessage> reportMessages, String language) {
        // Walks the messages once and writes headings as H2/H3 elements and ordinary messages as
        // rows of a table, opening a table lazily and closing it at separators, headings and the
        // end.
        Log.info("Generating a verification report in HTML format.");

        String fontTag = "<FONT face=Arial,Helvetica,Verdana>";
        String endFontTag = "</FONT>";

        // HTML header with UTF-8 character encoding
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n");
        stringBuilder.append("\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
        stringBuilder.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        stringBuilder.append("<title>").append(ButtonTexts.getText(60006023)).append("</title>");
        stringBuilder.append("</head><body>").append(fontTag).append("\r\n");

        boolean tableOpen = false;
        boolean rowOpen = false;
        // Null entries are logged and skipped.
        for (VerificationMessage message : reportMessages) {
            if (null == message) {
                Log.error("VerificationReport.generate, verify message is null!");
                continue;
            }

            // A separator only produces output when a table is open: it closes the table and emits
            // a line break. Separators between headings are dropped.
            if (message.isSeparator()) {
                // Make sure a previously opened table is properly closed
                if (tableOpen) {
                    closeHtmlTable(stringBuilder);
                    tableOpen = false;
                    rowOpen = false;
                    // Insert a line break as separator.
                    stringBuilder.append("<br>\r\n");
                }
                continue;
            }

            if (message.isHeading()) {
                // Create a heading, not a key/value table.
                // Make sure a previously opened table is properly closed
                if (tableOpen) {
                    closeHtmlTable(stringBuilder);
                    tableOpen = false;
                    rowOpen = false;
                }
                // Optional headings become H2 and the others H3. The int holds the character code
                // of '2' or '3', so the char cast writes that digit.
                int heading = (message.isOptional() ? '2' : '3');
                String detailHead = message.getDetail(language);
                stringBuilder.append("<H").append((char) heading).append(">").append(message.getText(language));
                if (detailHead != null) {
                    stringBuilder.append(detailHead);
                }
                stringBuilder.append("</H").append((char) heading).append(">\r\n");
                continue;
            }

            // ordinary message (table-entity)
            String key = message.getText(language);
            String value = message.getDetail(language);
            // keep the two column format once it has been started
            if (rowOpen && (null == value)) {
                value = key;
                key = "";
            }

            // if table is not open, create a new table
            if (!tableOpen) {
                openHtmlTable(stringBuilder);
                tableOpen = true;
            }

            // Write new entity (row) in the table
            stringBuilder.append("<tr>\r\n\t<td ");
            stringBuilder.append("bgcolor=\"#").append(message.getBackgroundColor()).append("\"");
            // Only a row with a value sets column widths: 40% for the key and 60% for the value.
            stringBuilder.append((value == null) ? ">" : " width=\"40%\">");
            stringBuilder.append(fontTag);
            stringBuilder.append(key);
            stringBuilder.append(endFontTag);
            stringBuilder.append("</td>\r\n");
            // in case there is also a value, open up the second column
            if (null != value) {
                stringBuilder.append("\t<td ");
                stringBuilder.append("bgcolor=\"#").append(message.getValueColor()).append("\"");
                stringBuilder.append(" width=\"60%\">");
                // Escape the value for HTML
                value = StringUtils.escapeHtml(value);
                stringBuilder.append(fontTag);
                stringBuilder.append(value);
                stringBuilder.append(endFontTag);
                stringBuilder.append("</td>\r\n");
                // switch to two column format
                rowOpen = true;
            }
            stringBuilder.append("</tr>\r\n");
        }

        // close table (if not already closed)
        if (tableOpen) {
            closeHtmlTable(stringBuilder);
        }

        // close html text
        stringBuilder.append(endFontTag).append("</body></html>\r\n");

        return stringBuilder.toString();
    }

    /**
     * Write the prologue of an HTML table to a buffer.
     *
     * @param buffer Actual buffer used to store the HTML text.
     */
    private static void openHtmlTable(StringBuilder buffer) {
        // toHtmlReport calls this only when no table is open and pairs each call with one
        // closeHtmlTable.
        buffer.append("<table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\">\r\n");
    }

    /**
     * Write the epilogue of an HTML table to a buffer.
     *
     * @param buffer Actual buffer used to store the HTML text.
     */
    private static void closeHtmlTable(StringBuilder buffer) {
        buffer.append("</table>\r\n");
    }

    /**
     * Copy the messages of a source list to the target list.
     *
     * @param targetList messages to be appended to.
     * @param sourceList messages to append.
     * @param offset if not 0, optional messages are skipped; subtracted from validSignatures in the headers.
     * @param validSignatures number shown in the report headers.
     */
    public static void copyReportMessages(
            List<VerificationMessage> targetList,
            List<VerificationMessage> sourceList,
            int offset,
            int validSignatures) {
        // Null lists make this a no-op. With a non-zero offset, optional messages are dropped;
        // 1009 and 3000 are never copied, and the 2006 and 2000 headings are replaced by 2012 and
        // 2013 showing a count. Example: validSignatures 3 and offset 1 give "2 / 3", since the
        // subtraction is evaluated before the string concatenation.
        if (sourceList != null && targetList != null) {
            for (VerificationMessage message : sourceList) {
                if (offset != 0 && message.isOptional()) {
                    continue;
                }
                int number = message.getCode();
                if ((number != 1009) && (number != 3000)) {
                    if (number == 2006) {
                        message = new VerificationMessage(2012, validSignatures - offset + " / " + validSignatures);
                    } else if (number == 2000) {
                        message = new VerificationMessage(2013, validSignatures - offset + " / " + validSignatures);
                    }
                    targetList.add(message);
                }
            }
        }
    }

    /**
     * Verifies the signature of a SAML message sent by the HTTP-Redirect binding. The signed text
     * is the query as received: SAMLRequest or SAMLResponse, RelayState and SigAlg, still
     * URL-encoded.
     *
     * @param samlRequest the SAMLRequest parameter, or null for a response
     * @param samlResponse the SAMLResponse parameter, or null for a request
     * @return whether the signature was made with the key of the certificate
     */
    public static boolean verifyRedirectSignature(String samlRequest, String samlResponse, String relayState,
            String sigAlg, String signature, CertificateParser signerCertificate) {
        // The signed text is rebuilt from the still-encoded parameters. A null samlRequest always
        // selects SAMLResponse, and RelayState is left out when null. Example: request "abc", no
        // RelayState and sigAlg "x" give "SAMLRequest=abc&SigAlg=x".
        String signed = (samlRequest != null ? "SAMLRequest=" + samlRequest : "SAMLResponse=" + samlResponse)
                + (relayState != null ? "&RelayState=" + relayState : "") + "&SigAlg=" + sigAlg;
        // Only the decoded algorithm URI is matched, by suffix. Only three RSA digests map to JCA
        // names, and anything else returns false.
        String algorithm = java.net.URLDecoder.decode(sigAlg, java.nio.charset.StandardCharsets.UTF_8);
        String javaAlgorithm;
        if (algorithm.endsWith("rsa-sha256")) {
            javaAlgorithm = "SHA256withRSA";
        } else if (algorithm.endsWith("rsa-sha512")) {
            javaAlgorithm = "SHA512withRSA";
        } else if (algorithm.endsWith("rsa-sha384")) {
            javaAlgorithm = "SHA384withRSA";
        } else {
            return false;
        }
        try {
            java.security.Signature verifier = java.security.Signature.getInstance(javaAlgorithm);
            // The certificate is parsed again from its encoding by the JCA X.509 factory to obtain
            // a public key for verification.
            verifier.initVerify(java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signerCertificate.getEncoded())));
            verifier.update(signed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The signature parameter is URL-decoded and then decoded with the MIME Base64
            // decoder, which ignores line breaks. Malformed input throws IllegalArgumentException
            // and returns false like a failed check.
            return verifier.verify(java.util.Base64.getMimeDecoder()
                    .decode(java.net.URLDecoder.decode(signature, java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
