package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The results of an OCSP request.
 */
public class OcspResponse {
	// a wrapper of OcspBasicResponse and OcspSingleStatus

	public OcspResponse() {

	}

	public OcspResponse(byte[] respBytes) throws ParseException {
		parseResponse(respBytes);
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public void parseResponse(byte[] respBytes) throws ParseException {
		this.responseBytes = respBytes;

		// initialize the default certStatus
		certStatus = 2;
		// parse the response as OcspBasicResponse
		OcspBasicResponse response;
		try {
			response = new OcspBasicResponse(respBytes);
		} catch (IOException e) {
			throw new ParseException("IOException when parsing OCSP response: "
					+ e, 0);
		}
		// extract response time
		this.producedAt = response.getProducedAt();
		this.basicResponse = response;
		// only a single response is supported
		OcspSingleStatus[] sStatuses = response.getResponses();
		if (sStatuses.length != 1) {
			throw new ParseException("expected exactly 1 status in OCSP", 0);
		}
		this.certStatus = sStatuses[0].getCertStatus();
		this.thisUpdate = sStatuses[0].getThisUpdate();
		this.nextUpdate = sStatuses[0].getNextUpdate();
		this.revocationReason = sStatuses[0].getRevocationReason();

	}

	/**
	 * @return the respBytes
	 */
	public byte[] getResponseBytes() {
		return responseBytes;
	}

	/**
	 * @return the basicResponse
	 */
	public OcspBasicResponse getBasicResponse() {
		return basicResponse;
	}

	/**
	 * @param cacheTime
	 *            the cacheTime to set
	 */
	public void setCacheTime(Date cacheTime) {
		this.cacheTime = cacheTime;
	}

	/**
	 * @return the cacheTime
	 */
	public Date getCacheTime() {
		return cacheTime;
	}

	/**
	 * @return the timeOfResponse
	 */
	public Date getProducedAt() {
		return producedAt;
	}

	public Date getThisUpdate() {
		return this.thisUpdate;
	}

	/**
	 * @return the certStatus
	 */
	public int getCertStatus() {
		return certStatus;
	}

	/**
	 * @param certStatus
	 *            the certStatus to set
	 */
	public void setCertStatus(int certStatus) {
		this.certStatus = certStatus;
	}

	/**
	 * @param nextUpdate
	 *            the nextUpdate to set
	 */
	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	/**
	 * @return the nextUpdate
	 */
	public Date getNextUpdate() {
		return nextUpdate;
	}

	/**
	 * @param revocationReason
	 *            the revocationReason to set
	 */
	public void setRevocationReason(Integer revocationReason) {
		this.revocationReason = revocationReason;
	}

	/**
	 * @return the revocationReason
	 */
	public Integer getRevocationReason() {
		return revocationReason;
	}

	/**
	 * @return the warnings
	 */
	public List<String> getWarnings() {
		return warnings;
	}

	/**
	 * @param warnings
	 *            the warnings to set
	 */
	protected void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	/**
	 * @param certificates
	 *            the certificates to set
	 */
	public void setExtensions(List<VerificationMessage> certificates) {
		this.extensions = certificates;
	}

	/**
	 * @return the certificates
	 */
	public List<VerificationMessage> getExtensions() {
		return extensions;
	}

	/**
	 * @param verified
	 *            the verified to set
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * @return the verified
	 */
	public boolean isVerified() {
		return verified;
	}

	private byte[] nonce;
	// the encoded OCSP response
	private byte[] responseBytes;

	// the parsed response
	private OcspBasicResponse basicResponse;

	// time when this response is added to cache
	private Date cacheTime;

	// when the response was created by the responder
	private Date producedAt;

	// time of the certificate status
	private Date thisUpdate;

	private int certStatus = 2;

	private Date nextUpdate;

	// certificate revocation reason
	private Integer revocationReason;

	private List<String> warnings;

	private List<VerificationMessage> extensions;

	// this flag indicates whether the response is verified successfully
	private boolean verified;

}
