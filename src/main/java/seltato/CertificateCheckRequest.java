package seltato;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class can be used for both, checking a certificate for revocation with
 * an OCSP response, or checking a certificate for revocation with a CRL. It
 * aggregates all types of input data necessary for these checks.
 */
public class CertificateCheckRequest {

    /** The certificate to get information for. */
    private Certificate certificate;

    /** The signed data which holds the signer info to get information for and possibly the date to check for. */
    private EntryReader signedData;

    /** Can contain OCSP response(s) (the map maps the serial number of the certificate to the OCSP response). */
    private Map<BigInteger, OcspBasicResponse> ocspResponses;

    /** Can contain CRL(s) (the map maps a distinguished name to the CRL). */
    private Map<DistinguishedName, CertificateRevocationListBuilder> certIdResponses;

    /** The URL specified as the OCSP URL. */
    private String ocspUrl;

    /** Whether to always use the URL specified as the OCSP URL, or not. */
    private boolean alwaysUseOcspUrl;

    /** The certificate status responses. */
    private LinkedList<OcspResponse> items = new LinkedList<OcspResponse>();

    /** Result of the OCSP responses. */
    private OcspCacheEntry statusResponse;

    /** The type of certificate status checks performed. */
    private Integer certStatusCheckType;

    /** A result message. */
    private List<String> messages;

    /** A result message, duplicate from the last message in {@link #messages}. */
    private String resultMessage;

    /** The certification path. */
    private Certificate[] certificateChain;

    /** The final result. */
    private boolean validated;

    /** Whether the root certificate is trusted or not. */
    private boolean trusted;

    /** The date, when the certificate was considered valid. */
    private Date dateToCheck;

    /** The date, when the certificate was checked for validity. */
    private Date dateOfCheck;

    /** Flag indicating if non-repudiation or signing-only is required for checks with the result
     * flag 'validated' only signing-capable certificates are accepted. */
    private boolean requireNonRepudiation = true;

    /** A flag indicating whether the certificate check is allowed for pseudonym certificates. */
    private boolean allowPseudonym = true;

    /** Flag indicating if the cache of the request result can be used or it has to be a fresh one. */
    private boolean useCache = true;

    /** The time limit for a cache result in seconds. */
    private int cacheTimeLimit;

    /** The signer info index indicating the signerInfo used for the certificate check. */
    private int signerInfoIndex;

    /** whether to return the complete CRL when querying the database, or not. */
    private boolean returnCompleteCrl;

	/**
	 * Signature and validity checks are both on unless turned off.
	 */
	private boolean checkSignature = true;

	private boolean checkValidity = true;

    /**
     * Creates a request for the certificate of a signer info of the given signed data.
     * @param signedData Data signed by some certificate.
     * @param signerInfoIndex The index of the signer info to check.
     * @throws ServiceException If retrieving data from the signed data fails.
     */
    public CertificateCheckRequest(EntryReader signedData, int signerInfoIndex) throws ServiceException {
        this.signerInfoIndex = signerInfoIndex;
        this.signedData = signedData;
        try {
            this.certificate = signedData.getSignerCertificate(signerInfoIndex);
            // Without a signing time in the signer info, the current time is checked instead.
            Date newDateToCheck = signedData.getSigningTime(signerInfoIndex);
            if (null != newDateToCheck) {
                this.dateToCheck = newDateToCheck;
            } else {
                this.dateToCheck = new Date();
            }
        } catch(Exception e) {
            // Any failure reading the signer info is wrapped together with its index.
            throw new ServiceException("Cannot get " + signerInfoIndex + ". signerInfo: " + e);
        }
        // dateOfCheck is the creation time, and cache age is measured from it.
        this.dateOfCheck = new Date();
    }

    /**
     * Creates a request for the given certificate.
     * @param certificate The certificate to get certificate status info for.
     */
    public CertificateCheckRequest(Certificate certificate) {
        // No signed data here. Both dates default to the creation time and signerInfoIndex stays
        // 0.
        this.certificate = certificate;
        this.dateOfCheck = new Date();
        this.dateToCheck = new Date();
    }

    /**
     * Returns the signedData.
     * @return the signedData
     */
    public EntryReader getSignedData() {
        return this.signedData;
    }

    /**
     * Returns the certificate.
     * @return The certificate.
     */
    public Certificate getCertificate() {
        return this.certificate;
    }

    /**
     * Sets OCSP responses.
     * @param ocspResponses The OCSP responses.
     */
    public void setOcspResponses(Map<BigInteger, OcspBasicResponse> ocspResponses) {
        this.ocspResponses = ocspResponses;
    }

    /**
     * Gets the OCSP responses.
     * @return The OCSP responses, or null. Maps the serial number of the
     *         certificate to the OCSP response.
     */
    public Map<BigInteger, OcspBasicResponse> getOcspResponses() {
        return this.ocspResponses;
    }

    /**
     * Sets CRLs.
     * @param certIdResponses The CRLs.
     */
    public void setCertIdResponses(Map<DistinguishedName, CertificateRevocationListBuilder> certIdResponses) {
        this.certIdResponses = certIdResponses;
    }

    /**
     * Gets the CRLs.
     * @return The CRLs, or null. Maps a distinguished name to the CRL.
     */
    public Map<DistinguishedName, CertificateRevocationListBuilder> getCertIdResponses() {
        return this.certIdResponses;
    }

    /**
     * Sets the OCSP URL.
     * @param ocspUrl OCSP URL.
     */
    public void setOcspUrl(String ocspUrl) {
        this.ocspUrl = ocspUrl;
    }

    /**
     * Gets the OCSP URL.
     * @return OCSP URL.
     */
    public String getOcspUrl() {
        return this.ocspUrl;
    }

    /**
     * Sets whether to always use the OCSP URL.
     * @param alwaysUseOcspUrl True to always use the OCSP URL, false
     *        to only use the OCSP URL when there is none in the certificate or
     *        in the database.
     */
    public void setAlwaysUseOcspUrl(boolean alwaysUseOcspUrl) {
        this.alwaysUseOcspUrl = alwaysUseOcspUrl;
    }

    /**
     * Gets whether to always use the OCSP URL.
     * @return True to always use the OCSP URL, false to only use the OCSP URL
     *         when there is none in the certificate or in the database.
     */
    public boolean isAlwaysUseOcspUrl() {
        return this.alwaysUseOcspUrl;
    }

    /**
     * Adds a certificate status response to the request.
     * @param certStatusResponse The response to add.
     */
    public void addItem( OcspResponse certStatusResponse ) {
        this.items.add(certStatusResponse);
    }

    /**
     * Sets the certificate status responses.
     * @param certStatusServices The certificate status responses.
     */
    public void setItems( OcspResponse[] certStatusServices ) {
        // Replaces the stored responses instead of appending to them.
        this.items.clear();
        this.items.addAll(Arrays.asList(certStatusServices));
    }

    /**
     * Gets the certificate status responses.
     * @return The certificate status responses.
     */
    public OcspResponse[] getItems( ) {
        // Returns a new array, so changing it leaves the stored list unchanged.
        return this.items.toArray(new OcspResponse[0]);
    }

    /**
     * Sets the status response.
     * @param statusResponse The status response.
     */
    public void setStatusResponse( OcspCacheEntry statusResponse ) {
        this.statusResponse = statusResponse;
    }

    /**
     * Gets the status response.
     * @return The status response.
     */
    public OcspCacheEntry getStatusResponse() {
        return this.statusResponse;
    }

    /**
     * Sets the certificate status type.
     * @param certStatusCheckType The status response type.
     */
    public void setCertStatusCheckType( Integer certStatusCheckType ) {
        this.certStatusCheckType = certStatusCheckType;
    }

    /**
     * Gets the certificate status check type.
     * @return The certificate status check type.
     */
    public Integer getCertStatusCheckType() {
        return this.certStatusCheckType;
    }

    /**
     * Adds a result message.
     * @param message The message to add.
     */
    public void addMessage( String message ) {
        // Created on first use, so getMessages() returns null until a message is added.
        if (null == messages) {
            this.messages = new ArrayList<String>();
        }
        messages.add(message);
    }

    /**
     * Gets all result messages.
     * @return The messages, or null.
     */
    public List<String> getMessages(){
        return messages;
    }

    /**
     * Sets a result message.
     * @param resultMessage The message.
     */
    public void setResultMessage( String resultMessage ) {
        // Also appended to messages, so it stays the last entry until another message is added.
        this.resultMessage = resultMessage;
        addMessage(resultMessage);
    }

    /**
     * Gets a result message.
     * @return The message.
     */
    public String getResultMessage() {
        return this.resultMessage;
    }

    /**
     * Sets the certificate chain.
     * @param certificateChain The certificate chain.
     */
    public void setCertificateChain( Certificate[] certificateChain ) {
        this.certificateChain = certificateChain;
    }

    /**
     * Gets the certificate chain.
     * @return The certificate chain.
     */
    public Certificate[] getCertificateChain() {
        return this.certificateChain;
    }

    /**
     * Sets the flag indicating whether the certificate chain has been validated.
     * @param validated The validated flag to set.
     */
    public void setValidated( boolean validated ) {
        this.validated = validated;
    }

    /**
     * Gets the flag indicating whether the certificate chain has been validated.
     * @return The validated flag.
     */
    public boolean isValidated() {
        return this.validated;
    }

    /**
     * Sets the trusted flag.
     * @param trusted The trusted flag to set.
     */
    public void setTrusted( boolean trusted ) {
        this.trusted = trusted;
    }

    /**
     * Gets the trusted flag.
     * @return The trusted flag.
     */
    public boolean isTrusted() {
        return this.trusted;
    }

    /**
     * Sets the date to get status information for.
     * @param dateToCheck The date to set.
     */
    public void setDateToCheck( Date dateToCheck ) {
        this.dateToCheck = dateToCheck;
    }

    /**
     * Gets the date to get status information for.
     * Needed to provide date of signature or other custom dates.
     * Could come from a signer info, or the current date is used.
     * @return the date to retrieve status information for.
     */
    public Date getDateToCheck() {
        return this.dateToCheck;
    }

    /**
     * Sets the date when status information was checked.
     * Needed to cache stuff.
     * @param dateOfCheck The date to set.
     */
    public void setDateOfCheck( Date dateOfCheck ) {
        this.dateOfCheck = dateOfCheck;
    }

    /**
     * Gets the date when status information was checked.
     * @return the dateOfCheck
     */
    public Date getDateOfCheck() {
        return this.dateOfCheck;
    }

    /**
     * Sets the require non repudiation flag.
     * @param requireNonRepudiation The requireNonRepudiation flag to set.
     */
    public void setRequireNonRepudiation( boolean requireNonRepudiation ) {
        this.requireNonRepudiation = requireNonRepudiation;
    }

    /**
     * Gets the require non repudiation flag.
     * @return The requireNonRepudiation flag.
     */
    public boolean isRequireNonRepudiation() {
        return this.requireNonRepudiation;
    }

    /**
     * Sets the require flag whether the certificate is allowed to be a pseudonym certificate.
     * @param allowPseudonym The allowedPseudonym flag to set.
     */
    public void setAllowPseudonym( boolean allowPseudonym ) {
        this.allowPseudonym = allowPseudonym;
    }

    /**
     * Gets the flag whether the certificate is allowed to be a pseudonym certificate.
     * @return The allowedPseudonym flag.
     */
    public boolean isAllowPseudonym() {
        return this.allowPseudonym;
    }

    /**
     * Flag signaling if a cached request result can be used or the result
     * needs to be determined.
     * @param useCache
     */
    public void setUseCache( boolean useCache ) {
        this.useCache = useCache;
    }

    /**
     * Flag showing if a cached result value can be used.
     * @return True if a cached result may be used.
     */
    public boolean isUseCache() {
        return this.useCache;
    }

    /**
     * Sets the time limit for a cached result.
     * @param cacheTimeLimit
     */
    public void setCacheTimeLimit( int cacheTimeLimit ) {
        this.cacheTimeLimit = cacheTimeLimit;
    }

    /**
     * The signerInfo index indicating the signerInfo used for the certificate check.
     * The index is the position of the signer info inside the SignerInfos data structure (if applicable).
     * @return the signerInfoIndex
     */
    public int getSignerInfoIndex() {
        return signerInfoIndex;
    }

    /**
     * Sets whether or not to check the signer certificate's validity when getting the status information.
     * @param checkValidity Whether or not to check the signer certificate's validity.
     */
    public void setCheckValidity( boolean checkValidity ) {
        this.checkValidity = checkValidity;
    }

    /**
     * Gets whether or not to check the signer certificate's validity when getting the status information.
     * @return Whether or not to check the signer certificate's validity.
     */
    public boolean isCheckValidity() {
        return this.checkValidity;
    }

    /**
     * Sets whether to return the complete CRL when querying the database, or not.
     * @param returnCompleteCrl Whether to return the complete CRL, or not.
     */
    public void setReturnCompleteCrl(boolean returnCompleteCrl) {
        this.returnCompleteCrl = returnCompleteCrl;
    }

    /**
     * Gets whether to return the complete CRL when querying the database, or not.
     * @return Whether to return the complete CRL, or not.
     */
    public boolean isReturnCompleteCrl() {
        return this.returnCompleteCrl;
    }

    /**
     * Sets whether or not to check the signer certificate's signature when getting the status information.
     * @param checkSignature Whether or not to check the signer certificate's signature.
     */
    public void setCheckSignature(boolean checkSignature) {
        this.checkSignature = checkSignature;
    }

    /**
     * Gets whether or not to check the signer certificate's signature when getting the status information.
     * @return Whether or not to check the signer certificate's signature.
     */
    public boolean isCheckSignature() {
        return this.checkSignature;
    }

    /**
     * Encodes input dependent (but signature agnostic) data as a byte array.
     *
     * @return The encoded data.
     */
    public ByteKey encode() {
        // The digest covers issuer DN, serial number and three flags, in this fixed order. Dates,
        // OCSP URL, check type and cache settings do not affect it, and a missing certificate
        // fails here. Reordering the updates changes every encoding.
        CipherDigest d = new CipherDigest();
        d.update(getCertificate().getIssuerDn().getEncoded());
        d.update(getCertificate().getSerialNumber().toByteArray());
        // Each flag adds one byte, 1 for true and 0 for false.
        d.update(isRequireNonRepudiation() ? new byte[] { 1 } : new byte[] { 0 });
        d.update(isAllowPseudonym() ? new byte[] { 1 } : new byte[] { 0 });
        d.update(isReturnCompleteCrl() ? new byte[] { 1 } : new byte[] { 0 });
        return new ByteKey(d.digest());
    }

    /**
     * Checks if this request may be compatible with another request.
     *
     * @param request Another request, e.g. one from the cache.
     * @param checkType The requested check type.
     * @return True if requests are compatible, false if not.
     */
    public boolean isCompatibleWith(CertificateCheckRequest request, int checkType) {
        // The usual caching stuff
        long diff = (getDateOfCheck().getTime() - request.getDateOfCheck().getTime()) / 1000;
        // Age is in whole seconds, truncated, and compared with this request's cacheTimeLimit.
        // With a limit of 60, a check 60.9 s older passes and one 61 s older does not. A cached
        // check newer than this one gives a negative age and passes.
        if (diff > cacheTimeLimit) {
            return false;
        }
        // If the check type of the cached request is unknown, disallow caching.
        Integer cachedCheckType = request.getCertStatusCheckType();
        // Without a recorded check type the cached result cannot be matched, so it is never
        // reused.
        if (null == cachedCheckType) {
            return false;
        }
        // Do not use a cached result whose check type contradicts the requested one.
        if (0 == cachedCheckType && 1 == checkType) {
            return false;
        }
        // Types 0 and 1 exclude each other in both directions. Any other combination passes this
        // step.
        if (1 == cachedCheckType && 0 == checkType) {
            return false;
        }
        // Compare certificate - Error if certificate is null
        Certificate requestedCert = getCertificate();
        // A missing certificate, issuer DN or serial number on either side counts as incompatible,
        // not as an error.
        if (null == requestedCert) {
            return false;
        }
        DistinguishedName requestedIssuerDn = requestedCert.getIssuerDn();
        if (null == requestedIssuerDn) {
            return false;
        }
        Certificate requestCert = request.getCertificate();
        if (null == requestCert) {
            return false;
        }
        // Issuer DNs are compared by their encoded bytes. An encoding failure counts as a
        // mismatch.
        DistinguishedName requestedSubjectDn = requestCert.getIssuerDn();
        if (null == requestedSubjectDn) {
            return false;
        }
        try {
            if (!Arrays.equals(requestedIssuerDn.getEncoded(),requestedSubjectDn.getEncoded())) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Compare serial number - Error if serial number is null
        BigInteger requestedSerial = requestedCert.getSerialNumber();
        if (null == requestedSerial) {
            return false;
        }
        BigInteger requestSerial = requestCert.getSerialNumber();
        if (null == requestSerial) {
            return false;
        }
        if (!requestedSerial.equals(requestSerial)) {
            return false;
        }
        // Compare requireNonRepudiation flag
        if (isRequireNonRepudiation() != request.isRequireNonRepudiation()) {
            return false;
        }
        // Compare allowPseudonyms flag
        if (isAllowPseudonym() != request.isAllowPseudonym()) {
            return false;
        }
        // Compare returnCompleteCrl flag
        if (isReturnCompleteCrl() != request.isReturnCompleteCrl()) {
            return false;
        }
        // A result computed without signature or validity checking does not serve a request that needs it
        if (isCheckSignature() && !request.isCheckSignature()) {
            return false;
        }
        if (isCheckValidity() && !request.isCheckValidity()) {
            return false;
        }
        // Compare ocspUrl flag - If the retrieved one did not get an OCSP URL, but one is set now, always do an update
        if (isAlwaysUseOcspUrl() != request.isAlwaysUseOcspUrl()) {
            return false;
        }
        // OCSP URLs must be equal or both null. A result fetched without a URL is not reused once
        // a URL is set, and the reverse holds too.
        String requestOcspUrl = request.getOcspUrl();
        String ourOcspUrl = getOcspUrl();
        if ((null != requestOcspUrl) && (!requestOcspUrl.equals(ourOcspUrl))) {
            return false;
        }
        if ((null == requestOcspUrl) && null != ourOcspUrl) {
            return false;
        }
        return true;
    }

    /**
     * Checks if this cached request is still valid.
     *
     * @return True if this request is still valid, false if not.
     */
    public boolean isCacheValid() {
        // Valid only while age is strictly below the limit. With limit 60, an age of 59.9 s (59)
        // is valid and 60 s is not. cacheTimeLimit defaults to 0, which makes every cached request
        // invalid.
        long diff = (System.currentTimeMillis() - getDateOfCheck().getTime()) / 1000;
        return (diff < cacheTimeLimit);
    }

    /**
     * A toString method for debugging.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Check request: ");
        sb.append("Certificate ");
        sb.append(certificate == null ? "not " : "");
        sb.append("set. Signed data ");
        sb.append(signedData == null ? "not " : "");
        sb.append("set. Default OCSP URL = ");
        sb.append(ocspUrl);
        sb.append(". Default OCSP URL will ");
        sb.append(alwaysUseOcspUrl ? "always be used." : "only be used if there is no OCSP URL neither in the certificate nor in the database.");
        sb.append(ocspResponses == null ? "0" : Integer.toString(ocspResponses.size()));
        sb.append(" OCSP responses set. Performed cert status check type = ");
        sb.append(certStatusCheckType);
        sb.append(". Result message = \"");
        sb.append(resultMessage);
        sb.append("\". Date to check for = ");
        sb.append(dateToCheck);
        sb.append(". Date of check ");
        sb.append(dateOfCheck);
        sb.append(". Require non repudiation flag = ");
        sb.append(requireNonRepudiation);
        sb.append(". Allow pseudonym = ");
        sb.append(allowPseudonym);
        sb.append(". Cache time limit = ");
        sb.append(cacheTimeLimit);
        sb.append(". Signer info index = ");
        sb.append(signerInfoIndex);
        sb.append(". Return complete CRL = ");
        sb.append(returnCompleteCrl);
        sb.append(".");
        return sb.toString();
    }

}
