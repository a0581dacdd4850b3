/*
 * Checks each document signature of a verification request and builds one result per signature.
 * check reads the signature through ReaderFactory and calls checkSigner for every signer index,
 * with one CertificateChainValidator shared across the whole request. checkSigner compares the
 * signature with the document, validates the certificate path and writes report entries. A
 * document's entries from all its signers gather into one list, which becomes the overall PDF when
 * the request asks for it. HTML and PDF reports per signer are only built when their request flags
 * are set.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Verifies the signatures of a verification request: each document signature is read with ReaderFactory and every
 * signer in it is checked against the signed document, or against the content the signature holds, and its certificate
 * chain at the signing time.
 */
public class SignatureService {

    /**
     * Used to obtain the chain validator at the start of each request.
     */
    private final RequestContext context;
    private final DaoSettings settings;

    public SignatureService(RequestContext context, DaoSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * @param orgId the org whose long term validation the verification belongs to
     * @param ignorePartnerSetting whether the org's partner settings are left out
     * @return status 0 and one check result per document signature, valid when it holds signers and all of them
     *         verify
     */
    public ResVerifySignature verifySignature(ReqVerifySignature req, Long orgId, boolean ignorePartnerSetting,
            Connection conn) throws ServiceException {
        DocumentSig[] documentSigs = req.getDocumentSig();
        // An empty request is rejected outright, whereas an unreadable signature only yields an
        // invalid result.
        if (documentSigs == null || documentSigs.length == 0) {
            throw new ServiceException("The verification request holds no signature.");
        }
        List<DocumentSigCheckResult> results = new ArrayList<>();
        // Fetched once per request and reused for every document and signer; checkSigner also
        // copes with a null validator.
        CertificateChainValidator chain = new ChainValidatorProvider(context).getChainValidator(null, conn);
        for (DocumentSig documentSig : documentSigs) {
            results.add(check(req, documentSig, chain));
        }
        ResVerifySignature res = new ResVerifySignature();
        res.setDocumentSigCheckResult(results.toArray(new DocumentSigCheckResult[0]));
        // The status stays 0 even when documents fail, because validity is reported in each
        // result.
        res.setStatusCode(0);
        return res;
    }

    public ResVerifySignature verify(ReqVerifySignature req, Long orgId, boolean ignorePartnerSetting, Connection conn)
            throws ServiceException {
        return verifySignature(req, orgId, ignorePartnerSetting, conn);
    }

    private DocumentSigCheckResult check(ReqVerifySignature req, DocumentSig documentSig, CertificateChainValidator chain) throws ServiceException {
        DocumentSigCheckResult result = new DocumentSigCheckResult();
        List<CertificateCheckResult> signers = new ArrayList<>();
        List<ValidationReportEntry> overall = new ArrayList<>();
        boolean valid;
        try {
            EntryReader reader = ReaderFactory.create(documentSig.getSignature(), null, false);
            // A signature with no signers is invalid: valid starts false and the loop never runs.
            // With two signers where only the first matches, valid ends as true & true & false =
            // false.
            valid = reader.getCount() > 0;
            for (int i = 0; i < reader.getCount(); i++) {
                CertificateCheckResult signer = checkSigner(req, reader, i, documentSig.getDocument(), overall, chain);
                // Only the hash match counts toward validity; the certificate status does not.
                // Boolean.TRUE.equals also treats a null value as a failed match.
                valid &= Boolean.TRUE.equals(signer.isDocumentHashMatchesSignature());
                signers.add(signer);
            }
        } catch (Exception e) {
            Log.warn("Could not read the signature " + documentSig.getSignatureFileName() + ": " + e.getMessage());
            overall.add(new ValidationReportEntry("Error", e.getMessage()));
            valid = false;
        }
        // The heading entry goes in at index 0 only now, because validity is not known until every
        // signer has been checked.
        overall.add(0, new ValidationReportEntry(documentSig.getSignatureFileName(), valid ? "valid" : "invalid"));
        result.setValid(valid);
        result.setSignerCertCheckResults(signers.toArray(new CertificateCheckResult[0]));
        // This call is outside the try, so a failure here propagates out of verifySignature.
        if (Boolean.TRUE.equals(req.getGenerateOverallVerifyReportPDF())) {
            result.setOverAllVverificationReportPdf(reportPdf(req, overall));
        }
        return result;
    }

    private CertificateCheckResult checkSigner(ReqVerifySignature req, EntryReader reader, int idx, byte[] document,
            List<ValidationReportEntry> overall, CertificateChainValidator chain) throws Exception {
        CertificateCheckResult signer = new CertificateCheckResult();
        CertificateParser cert = reader.getCertificate(idx);
        Date signingTime = reader.getDate(idx);
        signer.setSignersName(reader.getName(idx));
        signer.setSigningTime(signingTime);
        signer.setCertificate(cert.getEncoded());
        signer.setIssuer(cert.getIssuer());
        // A chain counts as found when the reader holds more certificates for the signer than the
        // signer's own.
        signer.setCertChainFoundInSig(reader.getCertificates(idx).length > 1);
        signer.setSignatureContainsTimestamp(reader.getTimeStamps(idx) != null);
        List<String> reasons = new ArrayList<>();
        boolean matches;
        // Only the CmsSignatureData path adds its reasons to the report. For other readers the
        // reasons go to a discarded list, so the report shows only reasons from the chain check.
        if (reader instanceof CmsSignatureData) {
            matches = ((CmsSignatureData) reader).check(idx, document, null, reasons);
        } else {
            matches = reader.verifyWithData(idx, document, null, false, new ArrayList<>());
        }
        signer.setDocumentHashMatchesSignature(matches);
        // A signer without a signing time is checked at the current time.
        Date at = signingTime == null ? new Date() : signingTime;
        // Without a validator, path is -1, so the status can never be 0.
        int path = chain == null ? -1 : chain.validateCertificatePath(cert, at, reasons, null, null, null, true, true, false, null, false);
        // A path result of 1 gives status 0. Otherwise the status is 325 when the check time is
        // after the certificate's notAfter, and 316 when it is not.
        signer.setCertStatus(path == 1 ? 0 : at.after(cert.getNotAfter()) ? 325 : 316);
        signer.setCertStatusErrorMsg(reasons.isEmpty() ? null : String.join("; ", reasons));

        List<ValidationReportEntry> entries = new ArrayList<>();
        entries.add(new ValidationReportEntry("Signer", signer.getSignersName()));
        entries.add(new ValidationReportEntry("Issuer", cert.getIssuer().toDisplayString()));
        entries.add(new ValidationReportEntry("Signing time", signingTime == null ? "-" : signingTime.toString()));
        entries.add(new ValidationReportEntry("Signature", matches ? "valid" : "invalid"));
        for (String reason : reasons) {
            entries.add(new ValidationReportEntry("Reason", reason));
        }
        // Appended in signer order, so the overall report lists the signers one after another
        // under the heading.
        overall.addAll(entries);
        if (Boolean.TRUE.equals(req.getGenerateVerifyReports())) {
            StringBuilder html = new StringBuilder("<html><body><table>");
            for (ValidationReportEntry entry : entries) {
                html.append("<tr><td>").append(escape(entry.getLabel())).append("</td><td>")
                        .append(escape(entry.getValue())).append("</td></tr>");
            }
            signer.setVerificationReport(html.append("</table></body></html>").toString());
        }
        if (Boolean.TRUE.equals(req.getGenerateVerifyReportsPDF())) {
            signer.setVerificationReportPdf(reportPdf(req, entries));
        }
        return signer;
    }

    /**
     * Null becomes "". The & is replaced first so that the entities added by the later
     * replacements are not escaped again.
     */
    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The report uses the request's language, and a failure is wrapped in a ServiceException.
     */
    private static byte[] reportPdf(ReqVerifySignature req, List<ValidationReportEntry> entries) throws ServiceException {
        try {
            return PdfGenerator.generate(new PdfContent(entries, req.getVerifyReportLanguage(), false, true), null, 2,
                    true, false).getBytes();
        } catch (Exception e) {
            throw new ServiceException("Could not write the verification report: " + e.getMessage(), e);
        }
    }
}
