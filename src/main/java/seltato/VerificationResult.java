package seltato;

import java.util.List;

/**
 * The outcome of {@link SignatureVerifier#verifyDetailed}: the status code, the trace and debug lines, the report
 * messages (see {@link SignatureVerifier#toHtmlReport}), the OCSP response of the signer's certificate, the
 * revocation reason known for the signer's CA and the detail text of a certificate error.
 */
public class VerificationResult {

    private final int status;
    private final List<String> trace;
    private final List<String> debug;
    private final List<VerificationMessage> reportMessages;
    private final OcspResponse signerOcspResponse;
    private final Integer revocationReason;
    private final String errorText;

    public VerificationResult(int status, List<String> trace, List<String> debug, List<VerificationMessage> reportMessages,
            OcspResponse signerOcspResponse, Integer revocationReason, String errorText) {
        this.status = status;
        this.trace = trace;
        this.debug = debug;
        this.reportMessages = reportMessages;
        this.signerOcspResponse = signerOcspResponse;
        this.revocationReason = revocationReason;
        this.errorText = errorText;
    }

    /** 1 for a valid signature of a valid chain; the other codes as SignatureVerifier#verifyDetailed sets them. */
    public int getStatus() {
        return status;
    }

    public List<VerificationMessage> getReportMessages() {
        return reportMessages;
    }
}
