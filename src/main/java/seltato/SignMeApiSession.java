/*
 * Talks to the sign-me service for one logged-in client. create posts CreateSession and keeps the
 * returned token, organisation name and expiry. Every later operation passes that token through
 * the private call method, which builds the XML request from name/value pairs plus optional
 * attributes and callback fields, sets the API key and HMAC headers, posts it, and turns a Fault
 * element or a non-2xx status into an exception. refresh renews the token shortly before expiry.
 * Answers are unpacked by child and text into SignerIdentity, SignerStatus, SignMeIdentProcess or
 * SignatureProcessResult.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A logged-in session with the sign-me identification and signature service. Each operation is an
 * XML element "&lt;Operation&gt;Request" posted over HTTPS to "&lt;api url&gt;/&lt;Operation&gt;", where the
 * configuration names the API URL (signme.apiurl.&lt;environment&gt;, else signme.apiurl, else the
 * service's host for the environment). The service answers with "&lt;Operation&gt;Response" or with a
 * "Fault" carrying errorCode and message. Requests carry the API key and, when a signing key is
 * set, an HMAC-SHA256 of the body made with it.
 */
public class SignMeApiSession {

    private final String apiUrl;
    private final String apiKey;
    private final String signingKey;
    private String sessionToken;
    private String orgName;
    /**
     * Absolute expiry in epoch milliseconds, computed by open from the service's expiresIn
     * seconds.
     */
    private long expiresAt;

    /**
     * Private so sessions come only from create, which has already opened them when it returns.
     */
    private SignMeApiSession(String apiUrl, String apiKey, String signingKey) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.signingKey = signingKey;
    }

    /** Logs in with the client's credentials and opens a session. */
    public static SignMeApiSession create(String environment, String clientSecret, String signingKey, String username,
            String clientId, String apiKey, Long orgId) throws RestException, ProcessStateException {
        ConfigProperties config = RequestContext.getInstance().getConfig();
        // Any environment containing "cloud-ref" selects the reference host; every other one,
        // including null, selects the production host.
        String defaultUrl = environment != null && environment.contains("cloud-ref")
                ? "https://cloud-ref-sp.sign-me.de:443/api/v2" : "https://cloud-sp.sign-me.de:443/api/v2";
        // Lookup order is signme.apiurl.<environment>, then signme.apiurl, then the default. A
        // null environment looks up the key "signme.apiurl.null".
        String url = config.get("signme.apiurl." + environment, config.get("signme.apiurl", defaultUrl));
        SignMeApiSession session = new SignMeApiSession(url, apiKey, signingKey);
        // The orgId is sent as text, so a null orgId becomes the string "null" rather than being
        // left out.
        session.open(session.call("CreateSession", "username", username, "clientId", clientId,
                "clientSecret", clientSecret, "orgId", String.valueOf(orgId)));
        return session;
    }

    private void open(ParsedSignature answer) throws RestException {
        String token = text(answer, "sessionToken");
        // Throwing here means a session never holds a null token after create or refresh.
        if (token == null) {
            throw new RestException("The sign-me service gave no session token.");
        }
        sessionToken = token;
        orgName = text(answer, "orgName");
        String expiresIn = text(answer, "expiresIn");
        // expiresIn is in seconds: "3600" sets expiresAt one hour ahead. A missing value makes the
        // session count as expired at once, so the next refresh renews it. A non-numeric value
        // throws NumberFormatException out of create or refresh.
        expiresAt = System.currentTimeMillis() + 1000L * (expiresIn == null ? 0 : Long.parseLong(expiresIn.trim()));
    }

    public String getOrgName() {
        return orgName;
    }

    /**
     * Keeps the session usable: true when it is still valid or the service renewed it, false when the
     * service gave no new token.
     */
    public boolean refresh() throws RestException, ProcessStateException {
        // Renewal starts 30 seconds before expiry. With expiresAt at 100000 ms, a call at 69999 ms
        // returns true without contacting the service, and one at 70000 ms refreshes.
        if (System.currentTimeMillis() < expiresAt - 30000L) {
            return true;
        }
        ParsedSignature answer = call("RefreshSession", "sessionToken", sessionToken);
        // A missing token is reported as false rather than thrown, leaving the old token and
        // expiry in place; open would throw on it otherwise.
        if (text(answer, "sessionToken") == null) {
            return false;
        }
        open(answer);
        return true;
    }

    /** The identity registered for the user name, null if there is none. */
    public SignerIdentity findIdentity(String personName) throws RestException, ProcessStateException {
        // A missing signerIdentity element gives null, and a malformed one is wrapped in
        // RestException.
        ParsedSignature node = child(call("FindIdentity", "sessionToken", sessionToken, "userName", personName), "signerIdentity");
        try {
            return node == null ? null : new SignerIdentity(node);
        } catch (ParseException e) {
            throw new RestException("Invalid answer of the sign-me service: " + e.getMessage(), e);
        }
    }

    /** The attributes as "name=value" pairs, sorted by name, for the log. */
    public static String formatAttributes(Map<String, Object> attributes) {
        // Copying into a TreeMap sorts by key, giving a stable log line; a null map or a null key
        // throws NullPointerException.
        return new TreeMap<>(attributes).toString();
    }

    public SignMeIdentProcess registerPerson(String identityVerificationType, String personName, String processId,
            Map<String, Object> attributes, ProcessCallbacks callbacks, Connection conn) throws RestException, ProcessStateException {
        // Attributes go into a nested attributes element and callbacks into top-level fields. The
        // answer must hold an identityVerificationProcess, or RestException is thrown.
        return process(call("RegisterPerson", attributes, callbacks, "sessionToken", sessionToken,
                "identityVerificationType", identityVerificationType, "userName", personName, "processId", processId));
    }

    public SignMeIdentProcess registerShadowAccount(String identityVerificationType, Map<String, Object> attributes,
            ProcessCallbacks callbacks, Connection conn) throws RestException, ProcessStateException {
        return process(call("RegisterShadowAccount", attributes, callbacks, "sessionToken", sessionToken,
                "identityVerificationType", identityVerificationType));
    }

    public SignMeIdentProcess startIdentityVerification(String identityVerificationType, String personName,
            ProcessCallbacks callbacks, Connection conn) throws RestException, ProcessStateException {
        return process(call("StartIdentityVerification", null, callbacks, "sessionToken", sessionToken,
                "identityVerificationType", identityVerificationType, "userName", personName));
    }

    /**
     * Posts the same StartIdentityVerification operation as the method above, but names the signer
     * by signerIdentityId instead of userName.
     */
    public SignMeIdentProcess startSignerIdentityVerification(String identityVerificationType, String signerIdentityId,
            ProcessCallbacks callbacks, Connection conn) throws RestException, ProcessStateException {
        return process(call("StartIdentityVerification", null, callbacks, "sessionToken", sessionToken,
                "identityVerificationType", identityVerificationType, "signerIdentityId", signerIdentityId));
    }

    public SignMeIdentProcess getIdentityVerificationProcess(String processId, String identityVerificationType)
            throws RestException, ProcessStateException {
        return process(call("GetIdentityVerificationProcess", "sessionToken", sessionToken, "processId", processId,
                "identityVerificationType", identityVerificationType));
    }

    /** The status of the signer given by user name or by signer identity id; null if the service sends none. */
    public SignerStatus getSignerStatus(String personName, String signerIdentityId, String identityVerificationType)
            throws RestException, ProcessStateException {
        // Whichever of userName and signerIdentityId is null is left out of the request by
        // addText.
        ParsedSignature node = child(call("GetSignerStatus", "sessionToken", sessionToken, "userName", personName,
                "signerIdentityId", signerIdentityId, "identityVerificationType", identityVerificationType), "signerStatus");
        try {
            return node == null ? null : new SignerStatus(node);
        } catch (ParseException e) {
            throw new RestException("Invalid signer status of the sign-me service: " + e.getMessage(), e);
        }
    }

    public void removeSigner(String signerIdentityId) throws RestException, ProcessStateException {
        call("RemoveSigner", "sessionToken", sessionToken, "signerIdentityId", signerIdentityId);
    }

    /** Creates a signature process for the documents of the sinks, under the process ID or for the signer identity. */
    public SignatureProcessResult createSignatureProcess(String signatureProcessId, String signerIdentityId, String processName,
            List<AugmentedSignatureSink> signatureSinks, ProcessCallbacks callbacks) throws RestException, ProcessStateException {
        // Names and values alternate in one flat list, as call expects. Each sink adds its own
        // documentName/document pair, so these elements repeat once per document, in sink order.
        List<String> namesAndValues = new ArrayList<>(Arrays.asList("sessionToken", sessionToken, "signatureProcessId",
                signatureProcessId, "signerIdentityId", signerIdentityId, "processName", processName));
        for (AugmentedSignatureSink sink : signatureSinks) {
            // List.of rejects null, so a sink without a document name throws NullPointerException
            // here. The bytes are sent as standard Base64.
            namesAndValues.addAll(List.of("documentName", sink.getDocumentName(),
                    "document", Base64.getEncoder().encodeToString(sink.getDocumentBytes())));
        }
        return signatureResult(call("CreateSignatureProcess", null, callbacks, namesAndValues.toArray(new String[0])));
    }

    /** Asks for the signatures of the process; with finishHere the service answers once the process has ended. */
    public SignatureProcessResult requestSignature(String processId, boolean finishHere, boolean fixedSize, boolean reportName)
            throws RestException, ProcessStateException {
        // The flags are sent as the text true or false.
        return signatureResult(call("RequestSignature", "sessionToken", sessionToken, "processId", processId,
                "finishHere", String.valueOf(finishHere), "fixedSize", String.valueOf(fixedSize), "reportName", String.valueOf(reportName)));
    }

    public void cancelSignature(String processId) throws RestException, ProcessStateException {
        call("CancelSignature", "sessionToken", sessionToken, "processId", processId);
    }

    /** The document of the signature process as the service holds it. */
    public byte[] getSignedDocument(String signatureProcessId, String apiKey, String requestId) throws RestException, ProcessStateException {
        String document = text(call("GetSignedDocument", "sessionToken", sessionToken, "signatureProcessId", signatureProcessId,
                "apiKey", apiKey, "requestId", requestId), "document");
        if (document == null) {
            throw new RestException("The sign-me service gave no document of the signature process " + signatureProcessId + ".");
        }
        // The MIME decoder also accepts Base64 broken into lines, which the basic decoder would
        // reject.
        return Base64.getMimeDecoder().decode(document);
    }

    public void uploadDocument(byte[] document) throws RestException, ProcessStateException {
        call("UploadDocument", "sessionToken", sessionToken, "document", Base64.getEncoder().encodeToString(document));
    }

    private static SignatureProcessResult signatureResult(ParsedSignature answer) throws RestException {
        ParsedSignature node = child(answer, "signatureProcess");
        // Unlike findIdentity and getSignerStatus, which return null, a missing element here is an
        // error.
        if (node == null) {
            throw new RestException("The sign-me service gave no signature process.");
        }
        try {
            return new SignatureProcessResult(node);
        } catch (ParseException e) {
            throw new RestException("Invalid signature process of the sign-me service: " + e.getMessage(), e);
        }
    }

    private static SignMeIdentProcess process(ParsedSignature answer) throws RestException {
        ParsedSignature node = child(answer, "identityVerificationProcess");
        if (node == null) {
            throw new RestException("The sign-me service gave no identity verification process.");
        }
        try {
            return new SignMeIdentProcess(node);
        } catch (ParseException e) {
            throw new RestException("Invalid identity verification process of the sign-me service: " + e.getMessage(), e);
        }
    }

    private ParsedSignature call(String operation, String... namesAndValues) throws RestException, ProcessStateException {
        // Shorthand for an operation with no attributes and no callbacks.
        return call(operation, null, null, namesAndValues);
    }

    /** Posts the request; values that are null are left out. */
    private ParsedSignature call(String operation, Map<String, Object> attributes, ProcessCallbacks callbacks,
            String... namesAndValues) throws RestException, ProcessStateException {
        // The root element is named after the operation, so RequestSignature becomes
        // RequestSignatureRequest.
        ParsedSignature request = new ParsedSignature(null, operation + "Request");
        // Pairs are read two at a time: a trailing name without a value is ignored, and a null
        // value drops its name.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            addText(request, namesAndValues[i], namesAndValues[i + 1]);
        }
        if (attributes != null) {
            ParsedSignature attributesNode = new ParsedSignature(null, "attributes");
            // Attribute values are converted with toString, so an Integer 42 is sent as 42; null
            // values are dropped.
            attributes.forEach((name, value) -> addText(attributesNode, name, value == null ? null : value.toString()));
            request.addChild(attributesNode);
        }
        if (callbacks != null) {
            // Callback fields follow the pairs and attributes, and any null one is left out.
            addText(request, "callbackProcessId", callbacks.getProcessId());
            addText(request, "failCallback", callbacks.getFailUrl());
            addText(request, "cancelCallback", callbacks.getCancelUrl());
        }
        // The HMAC is computed over exactly these UTF-8 bytes, which are also the bytes posted.
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        if (apiKey != null) {
            headers.put("X-Api-Key", apiKey);
        }
        // An empty signing key counts as none, and no X-Signature header is sent.
        if (signingKey != null && !signingKey.isEmpty()) {
            headers.put("X-Signature", sign(body));
        }
        HttpResponse response;
        int status;
        try {
            // The endpoint is the API URL plus the operation name, for example
            // …/api/v2/CreateSession.
            HttpClient client = new HttpClient(apiUrl + "/" + operation, "POST", null, null, null, 0, null, 0, Integer.MAX_VALUE,
                    null, false, 10000, Duration.ofSeconds(60), headers, body, "application/xml; charset=UTF-8", true);
            response = client.getResponse(false);
            status = client.getStatusCode();
        } catch (IOException | ServiceException e) {
            // Transport failures become RestException, so callers handle only the two declared
            // exceptions.
            throw new RestException("Cannot reach the sign-me service: " + e.getMessage(), e);
        }
        ParsedSignature answer;
        try {
            // The body is parsed before the status is checked, so a Fault sent with an error
            // status still reaches the caller as ProcessStateException with the service's message
            // and code.
            answer = SignatureParser.parse(response.getBody());
        } catch (ParseException e) {
            throw new RestException("The sign-me service answered " + operation + " with status " + status + " and no XML.", e);
        }
        if ("Fault".equals(answer.getLocalName())) {
            throw new ProcessStateException(text(answer, "message"), text(answer, "errorCode"));
        }
        // Only an answer that is not a Fault but has a status outside 200 to 299 is rejected here.
        if (status < 200 || status >= 300) {
            throw new RestException("The sign-me service answered " + operation + " with status " + status + ".");
        }
        return answer;
    }

    private String sign(byte[] body) throws RestException {
        try {
            // A new Mac is made for each request. The key is the UTF-8 bytes of the signing key,
            // and the result is sent as hex.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexEncoder.toHex(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new RestException("Cannot sign the sign-me request: " + e.getMessage(), e);
        }
    }

    private static void addText(ParsedSignature parent, String name, String value) {
        // A null value adds no element at all, which is how optional request fields are left out.
        if (value != null) {
            ParsedSignature node = new ParsedSignature(null, name);
            node.addChild(new XmlText(value));
            parent.addChild(node);
        }
    }

    /**
     * Parse errors during a lookup become RestException, while a missing child gives null.
     */
    private static ParsedSignature child(ParsedSignature node, String name) throws RestException {
        try {
            return node.getChild(name);
        } catch (ParseException e) {
            throw new RestException("Invalid answer of the sign-me service: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the value of the named child, or null when the child is absent.
     */
    private static String text(ParsedSignature node, String name) throws RestException {
        ParsedSignature child = child(node, name);
        return child == null ? null : child.getValue();
    }
}
