/*
 * A client for a signature appliance's REST API, always reached over https on port 8081 of the
 * configured host. bufferSign sends a hash in a JSON PUT and returns the decoded signature bytes.
 * getDsaRestApiVersion sends a plain GET and returns the reported REST API version. Both decode
 * the body with the response's charset, or UTF-8 when none is given. Both turn transport failures
 * into IOException, and unparseable JSON or a missing field into ParseException.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class DocuSignClient {

	private String host = null;
	
	/**
	 * Construction fails with ServiceException unless the check made through the current request
	 * context returns true.
	 */
	public DocuSignClient(String host) throws ServiceException {
		RequestContext ac = RequestContext.c();
		if (!ac.m().f()) {
			throw new ServiceException("Cannot create instance of DocusignSigApplianceApi. Licence option is missing.");
		}
		this.host = host;
	}

	public byte[] bufferSign(byte[] docHash, HashFunction hash, String user, String pwd) throws IOException, ParseException, UnsupportedEncodingException {
		String docuSignCall = "https://" + host + ":8081/sapiws/v1/digital_signature";
		Map<String, String> httpHdrParams = new HashMap<String, String>();
		// The Basic header is added when at least one credential is non-null. A null part becomes
		// the text "null" through string concatenation, so user "u" with a null password sends
		// "u:null" Base64-encoded.
		if (user != null || pwd != null) {
			String authDataStr = user + ":" + pwd;
			byte[] authData = Base64Util.encode(authDataStr.getBytes(StandardCharsets.UTF_8), false);
			httpHdrParams.put("Authorization", "Basic " + new String(authData));			
		}
		
		// Builds the body {"signBuffer": {"bufferToSign": <Base64 hash>, "bufferHash": "true",
		// "hashAlgorithm": <name>}}, using the algorithm name reported by the given hash function.
		Map<String, String> signBuff = new HashMap<String, String>();
		signBuff.put("bufferToSign", new String(Base64Util.encode(docHash, false), StandardCharsets.UTF_8));
		signBuff.put("bufferHash", "true");
		String hashAlgStr = hash.getAlgorithmName();
		signBuff.put("hashAlgorithm", hashAlgStr);
		Map<String, Map<String, String>> signReq = new HashMap<String, Map<String, String>>();
		signReq.put("signBuffer", signBuff);
		byte[] msgJson = JsonUtil.toJson(signReq, true, true).getBytes(StandardCharsets.UTF_8);

		HttpResponse httpResp;
		try {
			httpResp = HttpClient.request(docuSignCall, "PUT", httpHdrParams, msgJson, "application/json", false, true, RequestContext.getInstance().getNetworkConfig(), 0, Integer.MAX_VALUE, null, false);
		} catch (ServiceException e) {
			Log.error(e);
			throw new IOException("Could not send a BufferSign request to the Docusign signature appliance at " + docuSignCall + ": " + e.getMessage());
		}
		String respJson = null;
		try {
			String charset = httpResp.getCharset();
			// Falls back to UTF-8 when the response declares no charset.
			if (charset == null) {
				charset = "UTF-8";
			}
			respJson = new String(httpResp.getData(), charset);
			String docuSignSig = JsonParser.parse(respJson).getString("signature");
			// This ParseException is not caught by the JsonException handler below, so it reaches
			// the caller directly with the raw response text.
			if (null == docuSignSig) {
				throw new ParseException("Missing signature in the BufferSign response of the Docusign signature appliance at " + docuSignCall + ": " + respJson, 0);
			}
			// The signature field is Base64 text; only its decoded bytes are returned.
			return Base64Codec.decode(docuSignSig);
		} catch (JsonException e) {
			String err = "Unparseable response for the BufferSign request from the Docusign signature appliance at " + docuSignCall + ": " + respJson;
			Log.error(err);
			Log.error(e);
			throw new ParseException(err + ": " + e.getMessage(), 0);
		}
	}
	
	public String getDsaRestApiVersion() throws IOException, ParseException, UnsupportedEncodingException {
		// Unlike bufferSign, this call sends no Authorization header, no body and no content type.
		String docuSignCall = "https://" + host + ":8081/sapiws/v1/dsa";
		HttpResponse httpResp;
		try {
			httpResp = HttpClient.request(docuSignCall, "GET", null, null, null, false, true, RequestContext.getInstance().getNetworkConfig(), 0, Integer.MAX_VALUE, null, false);
		} catch (ServiceException e) {
			Log.error(e);
			throw new IOException("Could not send a DSAInfo request to the Docusign signature appliance at " + docuSignCall + ": " + docuSignCall + ": " + e.getMessage());
		}
		String respJson = null;
		try {
			String charset = httpResp.getCharset();
			if (charset == null) {
				charset = "UTF-8";
			}
			respJson = new String(httpResp.getData(), charset);
			String docuSignApiVers = JsonParser.parse(respJson).getString("restApiVersion");
			if (null == docuSignApiVers) {
				throw new ParseException("Missing restApiVersion in the DSAInfo response of the Docusign signature appliance at " + docuSignCall + ": " + respJson, 0);
			}
			return docuSignApiVers;
		} catch (JsonException e) {
			String err = "Unparseable response for the DSAInfo request from the Docusign signature appliance at " + docuSignCall + ": " + respJson;
			Log.error(err);
			Log.error(e);
			throw new ParseException(err + ": " + e.getMessage(), 0);
		}
	}

}
