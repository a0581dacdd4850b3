package seltato;

import java.util.List;

/**
 * Provides remote signing of documents via the sign-me REST API.
 */
public class SignMeRemoteSigner extends SignMeIdentifier {

    /**
     * No identity verification type is passed, so the start methods fall back to their default if
     * they are called on this signer.
     */
    public SignMeRemoteSigner(final String environment, final Long orgId,
            final String username, final String clientId, final String apiKey, final String clientSecret,
            final String signingKey)
            throws ServiceException {
        super(environment, orgId, username, clientId, apiKey, clientSecret, signingKey, null);
    }

    /**
     * Request for the generation of a signature based on the identification process id
     * (process Id, id of the process created on identity verification).
     *
     * @param processId id of the identification process. Delivered by the identification process.
     * @return the signature result object.
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignatureProcessResult requestSignature(String processId, boolean finishHere, boolean fixedSize, boolean reportName)
            throws RestException, ProcessStateException {
        try
        {
            final SignMeApiSession sess = this.getSession();
            return sess.requestSignature(processId, finishHere, fixedSize, reportName);
        } finally
        {
            this.releaseSession();
        }
    }

    /**
     * Cancel the signature process.
     *
     * @param processId
     * @throws ProcessStateException
     * @throws RestException
     */
    public void cancelSignature(String processId) throws ProcessStateException, RestException {
        try
        {
            final SignMeApiSession sess = this.getSession();
            sess.cancelSignature(processId);
        } finally
        {
            this.releaseSession();
        }
    }

    /**
     * Create and deliver files to be signed to the signature process.
     *
     * @param signatureProcessId
     * @param processName
     * @param signatureSinks
     * @param callbacks
     * @return the signature process result
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignatureProcessResult createSignatureProcess(String signatureProcessId, String processName,
                                            List<AugmentedSignatureSink> signatureSinks, final ProcessCallbacks callbacks) throws RestException, ProcessStateException {
        try {
            final SignMeApiSession sess = this.getSession();

            // Exactly one of the two ids is passed: here the signature process id, and the signer
            // identity id is null.
            return sess.createSignatureProcess(signatureProcessId, null, processName, signatureSinks, callbacks);
        } finally {
            this.releaseSession();
        }
    }

    /**
     * Create and deliver files to be signed by the signer to the signature process.
     *
     * @param signerIdentityId
     * @param processName
     * @param signatureSinks
     * @param callbacks
     * @return the signature process result
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignatureProcessResult createSignatureProcessForSigner(String signerIdentityId, String processName,
                                            List<AugmentedSignatureSink> signatureSinks, final ProcessCallbacks callbacks) throws RestException, ProcessStateException {
        try {
            final SignMeApiSession sess = this.getSession();
            // Here the signer identity id is passed and the signature process id is null.
            return sess.createSignatureProcess(null, signerIdentityId, processName, signatureSinks, callbacks);
        } finally {
            this.releaseSession();
        }
    }

    /**
     * Get the signed documents of a signature process.
     *
     * @param signatureProcessId id/UUID of signature process
     * @return signed documents.
     * @throws RestException
     * @throws ProcessStateException
     */
    public synchronized byte[] getSignedDocument(final String signatureProcessId, final String requestIdHeader) throws RestException,
            ProcessStateException {
        try {
            final SignMeApiSession sess = this.getSession();
            // The API key from the constructor is passed along with the request id header.
            return sess.getSignedDocument(signatureProcessId, this.apiKey, requestIdHeader);
        } finally {
            this.releaseSession();
        }
    }

    /**
     * Upload a signed document.
     *
     * @param uploadedDocumentBytes
     * @throws RestException
     * @throws ProcessStateException
     */
    public synchronized void uploadDocument(byte[] uploadedDocumentBytes) throws RestException,
            ProcessStateException {
        try {
            final SignMeApiSession sess = this.getSession();
            sess.uploadDocument(uploadedDocumentBytes);
        } finally {
            this.releaseSession();
        }
    }

    /**
     * The result is capped at 80 characters. For a 10-character userName, maxLen is 69, so at most
     * 69 + "_" + 10 = 80. userName is appended without sanitizing and must be non-null. At 80 or
     * more characters maxLen becomes negative, and the StringBuilder constructor then throws
     * NegativeArraySizeException.
     */
    public static final String buildSafeName(final String docName, final String userName)
    {
        final int maxPathLen = 80;
        final int maxLen = maxPathLen - userName.length() - 1;
        return SignMeRemoteSigner.sanitizeName(docName, maxLen) + "_" + userName;
    }

    /**
     * Writes exactly one character for each input character, so the truncation to maxLen still
     * holds afterwards. For example, "My Doc(1).PDF" becomes "my_doc_1_.pdf".
     */
    private static String sanitizeName(final String name, final int maxLen)
    {
        final int len = Math.min(maxLen, name.length());
        final StringBuilder buf = new StringBuilder(len);
        for (int i = 0; i < len; ++i)
        {
            final char c = name.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits. They are kept
            // and lowercased.
            if (Character.isLetterOrDigit(c))
            {
                buf.append(Character.toLowerCase(c));
            } else
            {
                switch (c)
                {
                // These punctuation characters are kept as they are. Every other character becomes
                // an underscore.
                case '.':
                case '_':
                case '-':
                case '+':
                case '&':
                    buf.append(c);
                    break;
                default:
                    buf.append('_');
                }
            }
        }
        return buf.toString();
    }
}
