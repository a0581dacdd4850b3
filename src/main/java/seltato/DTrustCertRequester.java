/*
 * Requests a software certificate from a CSM over CMP. A fresh RSA key pair is generated locally
 * and a signed request is sent. While the answer is pending, the CSM is re-polled every second.
 * The returned certificates are then packed with the private key into a PKCS#12 store encoded with
 * the owner password. Every outgoing message, first or poll, goes through sendCmpRequest, which
 * signs it, posts it and parses the reply. The sign unit is shared by all of these steps: it
 * supplies the signing certificate placed in each message and signs each message's protection.
 */
package seltato;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DTrustCertRequester  {

	private String csmUrl = null;
	private SignUnit signUnit = null;
	private ConnectionSettings csmClient = null;
	
	public DTrustCertRequester(String csmUrl, SignUnit signUnit) {
		// Built once per requester with a random source and the sign-unit adapter, then reused for
		// every POST that sendCmpRequest makes.
		csmClient = new ConnectionSettings(RequestContext.getRandom());
		// Authenticate the HTTP client with the sign unit.
		csmClient.setSignUnitAdapter(new SignUnitAdapter(signUnit));
		this.csmUrl = csmUrl;
		this.signUnit = signUnit;
	}


	public byte[] requestCertificate(int rsaBits, String certOwnerPwd, String fqdn, DistinguishedName specifiedSubjectName, String mobileNumber, String[] emails, String tempOtp, String certProfileOID) throws ParseException, IOException, CipherKeyException, ServiceException, ApiErrorException {
		Log.info("Will generate an RSA key pair with " + rsaBits + " bits length and request a '" + fqdn
			+ "' certificate for it at the CSM at '" + csmUrl 
			+ "'. The certificate shall be issued to " + specifiedSubjectName 
			+ ", email=" + mobileNumber + ", DNS=" + Arrays.toString(emails) + "."); 
		KeyPairHolder kpi = null;
		try {
			// Any failure during key generation is logged and rethrown as ParseException with
			// offset 0, so callers handle a single checked type here.
			kpi = new RsaKeyGenerator(rsaBits, RequestContext.getSecureRandom()).generate();
		} catch (Exception e) {
			Log.exception(e);
			throw new ParseException("Could not generate a RSA key for the software certifiate to request at the D-Trust CSM: " + e, 0);
		}
		RsaPublicKey rsaPublicKey = kpi.getPublicKey();
		// A 32-bit random id, so a value from 0 to 2^32-1. The same id is put into every poll
		// message so the CSM can match it to the first request.
		BigInteger reqId = new BigInteger(32, RequestContext.getSecureRandom());
		CmpMessage requestMsg = new CmpMessage(signUnit.getSigningCertificate(), fqdn, reqId, specifiedSubjectName, mobileNumber, null, emails, rsaPublicKey, tempOtp, certProfileOID);
		Log.debug("Certificate request message to the D-Trust CSM: " + requestMsg);
		CmpMessage responseMsg = sendCmpRequest(requestMsg);
		// Taken from the first response only and reused unchanged in every poll message.
		byte[] transactionId = responseMsg.getTransactionId();
		// Poll the D-Trust CSM every second as long as the response asks for it
		while (responseMsg.isPending()) {
			try {
				Thread.sleep(1000l);
			} catch (InterruptedException ex) {
				Log.warn("Interrupted while waiting to poll the D-Trust CSM: " + ex.getMessage());
				// Restores the interrupt flag before converting to InterruptedIOException, so code
				// further up the stack can still see the interruption.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting to poll the D-Trust CSM");
			}
			// A poll message carries only the signing certificate, the request id and the
			// transaction id, not the key or subject data.
			requestMsg = new CmpMessage(signUnit.getSigningCertificate(), reqId, transactionId);
			responseMsg = sendCmpRequest(requestMsg);
		}
		// Read from the last, non-pending response; with no pending state this is simply the first
		// response.
		CertificateParser[] resultCerts = responseMsg.getCertificates();
		if (responseMsg.isGrantedWithMods()) {
			// The ternary keeps the warning from failing when no certificate or an empty array
			// came back.
			Log.warn("The D-Trust CSM has generated the requested certificate but with modifications. The certificate is  " + (resultCerts != null && resultCerts.length >= 1 ? resultCerts[0] : "null"));
		}
		return new Pkcs12Store(resultCerts, kpi.getPrivateKey()).encode(certOwnerPwd);
	}
	

	/**
	 * Signs the message's protection bytes with the sign unit and POSTs the encoded message. It
	 * checks that the reply is CMP before parsing it, and maps transport failures to IOException
	 * and parse failures to ParseException.
	 */
	private final CmpMessage sendCmpRequest(CmpMessage cmpRequest) throws IOException, ParseException, ApiErrorException, MalformedURLException {
		byte[] hashToSign = cmpRequest.getProtection();
		// The same protection bytes are passed both raw and wrapped as a DigestInfo, with a
		// SHA-256 digest object. The signature must be set before getEncoded so that it becomes
		// part of the sent bytes.
		cmpRequest.setSignature(signUnit.sign(hashToSign, DigestInfoEncoder.encode(hashToSign), new Sha256Digest(), false, false, null, false));

		// Sending the "POST" message with cmp message object filled in with all the rest of the parameters.			
		byte[] closeReqMsg = cmpRequest.getEncoded();
		Map<String, String> httpHdrParams = new HashMap<String, String>();
		httpHdrParams.put("Accept", "application/pkixcmp");
		HttpClient httpMsg;
		HttpResponse closeReplyMsg;
		try {
			// *** First argument is the complete URL
			httpMsg = new HttpRequest(csmUrl, "POST", csmClient, 0, Integer.MAX_VALUE, null, true, 30, httpHdrParams, closeReqMsg, "application/pkixcmp", false);
			// *** Open the actual HTTP connection
			httpMsg.execute();
			// *** Send the request and receive the response
			closeReplyMsg = httpMsg.getResponse(false);
		} catch (ServiceException ex) {
			Log.exception(ex);
			throw new IOException("Could not send a request to the D-Trust CSM: " + ex.getMessage());
		}
		// Only the first Content-Type value is checked, lower-cased and matched by prefix. For
		// example, "Application/PKIXCMP; charset=x" passes, while a missing header or "text/html"
		// leads to the ParseException.
		String[] contentTypess = httpMsg.getHeaderValues("Content-Type");
		boolean hdrFieldOk = false;
		if (null != contentTypess && contentTypess.length > 0) {
			hdrFieldOk = contentTypess[0].toLowerCase().startsWith("application/pkixcmp");
		}
		if (!hdrFieldOk) {
			throw new ParseException("The response from the D-Trust CSM is no CMP but " + (contentTypess == null ? "<null>" : Arrays.asList(contentTypess)), 0);
		}
		try {
			// Any failure while decoding the body becomes a ParseException with offset 0.
			return new CmpMessage(closeReplyMsg.getBody());
		} catch (Exception ex) {
			Log.exception(ex);
			throw new ParseException("CSM response cannot be parsed: " + ex.getMessage(), 0);
		}
	}

	
	/**
	 * Replaces every single quote with a space, so "a'b" becomes "a b"; a null argument throws
	 * NullPointerException.
	 */
	public static String sanitize(String unsafe) {
		return unsafe.replace('\'', ' ');
	}
}
