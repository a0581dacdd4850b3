/*
 * Wraps HTTP calls to a remote registration and signing service. The calls are a
 * client-credentials login that yields a bearer token, listing identification providers, starting
 * an identification, submitting document hashes for signing, polling a pending signing job, and
 * verifying a person's evidence. Each call builds headers and a JSON body and sends them through
 * HttpRequest with the instance's ConnectionSettings. It rejects replies whose first Content-Type
 * does not start with the expected media type, then decodes the body with the reply charset or
 * UTF-8 and parses it. sign and pollPending both hand their replies to parseSignResponse, which
 * marks the SigningRequest as completed, pending, timed out, cancelled or failed. Static counters
 * shared by all instances track sign calls and submitted documents.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance keeps the endpoint URLs given at construction and one ConnectionSettings object that
 * every request of that instance reuses.
 */
public class SwisscomRemoteSigApi {

  /**
   * Endpoints of the signing service: sign and pending take JSON POSTs, and verify is used by
   * verifyEvidence.
   */
  private String signUrl;
  private String pendingUrl;
  private String verifyUrl;
  /**
   * loginUrl is the token endpoint used by login; providersUrl is read with a GET.
   * identificationUrl is concatenated directly with the issuer, so any separator between them must
   * already end the configured value.
   */
  private String loginUrl;
  private String providersUrl;
  private String identificationUrl;
  private String serviceUrl;

  // ---------------------------------------------------------------------------------------------

  private ConnectionSettings connectionSettings;

  // ---------------------------------------------------------------------------------------------

  private static Object lock = new Object();
  /**
   * These counters are shared by every instance and guarded by lock. They only grow, so they count
   * from class load. signedDocumentCount adds the full attachment count, including attachments
   * whose hashes are later merged.
   */
  private static long signCallCount = 0;
  private static long signedDocumentCount = 0;

  // ---------------------------------------------------------------------------------------------

  public SwisscomRemoteSigApi(SignUnit ssu, String s, String p, String v, String l, String id, String i, String s2) throws ServiceException {
    
    // The licence check runs before any field is set, so without the option the constructor throws
    // and no instance is produced.
    if (!RequestContext.current().getLicense().hasSwisscomOption())
      throw new ServiceException("Cannot create instance of SwisscomRemoteSigApi. Licence option is missing.");

    // The request-scoped random source is given to ConnectionSettings, which then receives the
    // signing unit wrapped in an adapter.
    java.security.SecureRandom as = RequestContext.getRandom();
    connectionSettings = new ConnectionSettings(as);

    connectionSettings.setSignUnitAdapter(new SignUnitAdapter(ssu));
    // Constructor arguments map by position: s sign, p pending, v verify, l login, id providers, i
    // identification. Swapping two of them silently sends calls to the wrong endpoint.
    signUrl = s;
    pendingUrl = p;
    verifyUrl = v;

    loginUrl = l;
    providersUrl = id;
    identificationUrl = i;
    serviceUrl = s2;
  }

  // ---------------------------------------------------------------------------------------------

  public String login(String u, String p) throws ParseException {
    // The settings flag selecting the JDK URL connection is passed through to the token request,
    // so login follows the same transport choice as the request context.
    boolean je = RequestContext.current().getSettings().isUseJdkUrlConnection();
    OAuthTokenRequest oac = new OAuthTokenRequest(loginUrl, connectionSettings, u, p, "miss", null, je);
    try {
      // Any failure of the token request is logged and turned into a ParseException at offset 0.
      // Only the message text is carried over, not the cause.
      return oac.requestClientCredentialsToken();
    } catch (Exception e) {
      Log.exception(e);
      throw new ParseException("Swisscom Smart Registration Service login failed: " + e.getMessage(), 0);
    }
  }

  // ---------------------------------------------------------------------------------------------

  public IdentificationProvider[] getProviders(boolean reEidas, boolean reQes, Integer method, String accessToken) throws ParseException, IOException, MalformedURLException, UnsupportedEncodingException {

    Map<String, String> headers = new HashMap<String, String>();
    // The same vendor media type is sent as Accept and then required as the prefix of the reply's
    // Content-Type.
    final String accept = "application/vnd.sc.miss.provider.v1+json";
    headers.put("Accept", accept);
    headers.put("Authorization", "Bearer " + accessToken);

    HttpClient con0; 
    HttpResponse response;
    try {
      // A GET with no body that carries only the Accept and bearer headers. A ServiceException
      // from sending or reading is rethrown as IOException.
      con0 = new HttpRequest(providersUrl, "GET", connectionSettings, 0, Integer.MAX_VALUE, null, false, 20, headers, null, null, false);
      con0.execute();
      response = con0.getResponse(false);
    } catch (ServiceException e) {
      Log.exception(e);
      throw new IOException("Could not send a get-providers request to the Swisscom Smart Registration Service: " + e.getMessage());
    }

    // Only the first Content-Type value is checked, and in lower case. A value like the expected
    // type followed by "; charset=utf-8" passes, while a missing header fails.
    String[] contentTypes = con0.getHeaderValues("Content-Type");
    boolean isJson = false;
    if ((null != contentTypes) && (contentTypes.length > 0))
      isJson = contentTypes[0].toLowerCase().startsWith(accept);

    if (!isJson)
      throw new ParseException("The get-providers response from the Swisscom Smart Registration Service is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);

    String responseString = null;
    List<IdentificationProvider> swisscomProviders = new ArrayList<IdentificationProvider>();

    try {      
      String enc = response.getCharset();
      // The reply charset decodes the body; when the reply names none, UTF-8 is used.
      responseString = new String(response.getBody(), enc == null ? "UTF-8" : enc);
      JsonObject swisscomResponse = JsonParser.parse(responseString);
      // The provider list is expected under the key "array". A reply without it is rejected rather
      // than treated as an empty list.
      JsonArray providers = swisscomResponse.getArray("array");
      if (null == providers)
        throw new ParseException("array of providers missing in the get-providers response from the Swisscom Smart Registration Service: " + responseString, 0);

      for (int i=0; i<providers.size(); ++i) {
        
        JsonObject provider = providers.getObject(i);

        // get the issuer
        String issuer = provider.getString("issuer");
        // issuer, jurisdiction, loa, offline, realtime and webflow are required per provider, and
        // a missing one aborts the whole call with a ParseException. defaultLocale and methods may
        // be absent.
        if (null == issuer)
          throw new ParseException("issuer missing in the provider " + provider + " from the Swisscom Smart Registration Service: " + responseString, 0);
        
        // get the defaultLocale
        String defaultLocale = provider.getString("defaultLocale");
        
        // test if the issuer also supports eIDAS
        JsonArray jurisdictions = provider.getArray("jurisdiction");
        if (null == jurisdictions)
          throw new ParseException("jurisdiction missing in the provider " + provider + " from the Swisscom Smart Registration Service: " + responseString, 0);
        boolean eidas = false;
        // eidas becomes true when any jurisdiction entry equals "EIDAS" exactly, so the comparison
        // is case-sensitive and the position of the entry does not matter.
        for (int j=0; j<jurisdictions.size(); ++j)
          if ("EIDAS".equals(jurisdictions.getString(j)))
            eidas = true;
        
        // get the loa
        String loa = provider.getString("loa");
        if (null == loa)
          throw new ParseException("loa missing in the provider " + provider + " from the Swisscom Smart Registration Service: " + responseString, 0);

        // get the methods
        List<String> methods = new ArrayList<String>();
        JsonArray methodList = provider.getArray("methods");
        // Without a methods array the provider gets an empty method list, which can still pass the
        // filter below when no method is requested.
        if (null != methodList)
          for (int j=0; j<methodList.size(); ++j)
            methods.add(methodList.getString(j));
        
        // check for the offline boolean
        String offline = provider.getString("offline");
        if (null == offline)
          throw new ParseException("offline missing in the provider " + provider + " from the Swisscom Smart Registration Service: " + responseString, 0);

        // check for the realtime boolean
        String realtime = provider.getString("realtime");
        if (null == realtime)
          throw new ParseException("realtime missing in the provider " + provider + " from the Swisscom Smart Registration Service: " + responseString, 0);

        // check for the webflow boolean
        String webflow = provider.getString("webflow");
        if (null == webflow)
          throw new ParseException("webflow missing in the provider " + provider + " from the Swisscom Smart Registration Service: " + responseString, 0);

        try {
          // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
          // such as "yes", becomes false without an error.
          boolean webflowSupported = Boolean.parseBoolean(webflow);
          boolean realtimeSupported = Boolean.parseBoolean(realtime);
          boolean offlineSupported = Boolean.parseBoolean(offline);
          // A provider counts as QES only when its loa string is exactly "4".
          boolean QES = "4".equals(loa);
          IdentificationProvider smartRegistrationProvider = 
              new IdentificationProvider(issuer, eidas, QES, methods.toArray(new String[0]), offlineSupported, realtimeSupported, webflowSupported, defaultLocale);
          // All three filters must pass: a null method accepts any provider, reEidas demands
          // eidas, and reQes demands QES. For example, with reEidas true a provider without the
          // EIDAS jurisdiction is skipped whatever its loa.
          if ((null == method) || smartRegistrationProvider.supportsMethod(method))
            if (eidas || (!reEidas))
              if (QES || (!reQes))
                swisscomProviders.add(smartRegistrationProvider);
        } catch (ParseException pe) {
          // A ParseException while building or filtering this provider drops only this provider.
          // The loop then continues with the next one.
          Log.notice("Cannot create an identity provider for swisscom for the method(s) " + methods);
          Log.exception(pe);
        }
      }
    } catch (JsonException e) {
      String message = "Unparseable Swisscom Smart Registration Service get-providers response: " + responseString;
      Log.error(message);
      Log.exception(e);
      throw new ParseException(message + ": " + e.getMessage(), 0);      
    }

    return swisscomProviders.toArray(new IdentificationProvider[0]);
  }

  // ---------------------------------------------------------------------------------------------
  
  public SwisscomRegistration startIdentification(IdentificationProvider provider, int method, String accessToken, String country, String dob, String email, String firstName, String lastName, String mobile, String externalId) 
      throws ParseException, IOException, MalformedURLException, UnsupportedEncodingException {
    
    Log.info("Starting the Swisscom Smart Registration Service identification for " + firstName + " " + lastName + " at the provider " + provider.getIssuer());

    // The numeric method is mapped to its name for the URL path. A null name means the number is
    // unknown, and no request is sent.
    String methodString = IdentificationProvider.getMethodName(method);
    if (methodString == null)
      throw new ParseException("Swisscom identification provider " + provider.getIssuer() + " shall use the unknown method " + method, 0);
    
    // prepare the request for swisscom
    String reqUrl = identificationUrl + provider.getIssuer() + "/" + methodString;

    Map<String, String> headers = new HashMap<String, String>();
    final String accept = "application/vnd.sc.miss.provider.v1+json";
    headers.put("Accept", accept);
    headers.put("Authorization", "Bearer " + accessToken);

    // Every personal field is put into the body as given by the caller; none is checked here.
    Map<String, Object> reqContent = new HashMap<String, Object>();
    reqContent.put("country", country);
    reqContent.put("dob", dob);
    reqContent.put("email", email);
    reqContent.put("firstName", firstName);
    reqContent.put("lastName", lastName);
    reqContent.put("mobile", mobile);
    reqContent.put("externalId", externalId);

    String content = JsonUtil.toJson(reqContent, true, true);
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

    // send the request to swisscom
    HttpClient con0; 
    HttpResponse response;
    try {
      // POST of the UTF-8 JSON body, labelled with the same vendor media type it expects back.
      con0 = new HttpRequest(reqUrl, "POST", connectionSettings, 0, Integer.MAX_VALUE, null, false, 30, headers, bytes, "application/vnd.sc.miss.provider.v1+json", false);
      con0.execute();
      response = con0.getResponse(false);
    } catch (ServiceException e) {
      Log.exception(e);
      throw new IOException("Could not send a identification start request to the Swisscom Smart Registration Service for the provider " + provider.getIssuer() + ": " + e.getMessage());
    }

    String[] contentTypes = con0.getHeaderValues("Content-Type");
    boolean isJson = false;
    if ((null != contentTypes) && (contentTypes.length > 0))
      isJson = contentTypes[0].toLowerCase().startsWith(accept);

    if (!isJson)
      throw new ParseException("The identification start response from the Swisscom Smart Registration Service for " + firstName + " " + lastName + " at the provider " + provider.getIssuer() + " is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);

    String responseString = null;

    try {
      String enc = response.getCharset();
      responseString = new String(response.getBody(), enc == null ? "UTF-8" : enc);
      JsonObject swisscomResponse = JsonParser.parse(responseString);
      // refId and targetURL are both required. Together they form the returned registration, and a
      // reply lacking either one is rejected.
      String refId = swisscomResponse.getString("refId");
      if (null == refId)
        throw new ParseException("Missing refId in the identification start response from the Swisscom Smart Registration Service for " + firstName + " " + lastName + " at the provider " + provider.getIssuer() + ": " + responseString, 0);
      String targetUrl = swisscomResponse.getString("targetURL");
      if (null == targetUrl)
        throw new ParseException("Missing targetURL in the identification start response from the Swisscom Smart Registration Service for " + firstName + " " + lastName + " at the provider " + provider.getIssuer() + ": " + responseString, 0);

      return new SwisscomRegistration(refId, targetUrl);
    } catch (JsonException e) {
      String message = "Unparseable response for the identification start request from the Swisscom Smart Registration Service for " + firstName + " " + lastName + " at the provider " + provider.getIssuer() + ": " + responseString;
      Log.error(message);
      Log.exception(e);
      throw new ParseException(message + ": " + e.getMessage(), 0);
    }

  }

  // ---------------------------------------------------------------------------------------------

  public SigningRequest sign(String commonName, boolean isTest, String mobile, Attachment[] atts, boolean ts, HashAlgorithm ha, String language, String label) 
      throws IOException, ParseException, MalformedURLException {
    
    // More than 250 attachments are refused before anything is counted or sent. Between 51 and 250
    // only a warning is logged, so 60 attachments are still sent. The limit applies to
    // attachments, not to distinct hashes.
    if (atts.length > 250)
      throw new ParseException("Swisscom AIS does not allow more than 250 hashes per signature request.", 0);    
    if (atts.length > 50)
      Log.warn("For performance reasons Swisscom recommends to send at most 50 hashes per signature request. This request contains " + atts.length);

    // count all calls to Swisscom
    long callNo;
    long docNo;
    // Incrementing and reading both counters inside one lock gives this call a consistent pair.
    // For example, after two earlier calls with 10 documents in total, a call with 5 attachments
    // logs call 3 and document 15. The counters rise even if the request later fails.
    synchronized(lock) {
      signCallCount++;
      signedDocumentCount += atts.length;
      callNo = signCallCount;
      docNo = signedDocumentCount;
    }
    Log.info("This will be the " + callNo + "th Swisscom signature call since this server has started. Signed documents counter will be " + docNo + ".");

    // prepare the request for swisscom
    boolean onDemand = commonName.contains("static") ? false : true;
    Map<String, Object> swisscomRequest = new HashMap<String, Object>();
    String requestId;
    {
      Map<String, Object> signRequest = new HashMap<String, Object>();
      swisscomRequest.put("SignRequest", signRequest);
      {
        // Sixteen random bytes in Base64 form the request ID. It is sent here and, through the
        // SigningRequest built below, compared with the @RequestID echoed in the reply.
        byte[] bytes = new byte[16];
        RequestContext.getRandom().nextBytes(bytes);
        requestId = Base64Codec.encode(bytes);
        signRequest.put("@RequestID", requestId);
        { 
          signRequest.put("@Profile", "http://ais.swisscom.ch/1.1");
          {
            Map<String, Object> optionalInputs = new HashMap<String, Object>();
            signRequest.put("OptionalInputs", optionalInputs);
            {
              Map<String, Object> claimedIdentity = new HashMap<String, Object>();
              claimedIdentity.put("Name", commonName);
              optionalInputs.put("ClaimedIdentity", claimedIdentity);
            }
            // on-demand certificates are not requested for timestamps
            if (onDemand && !ts) {
              Map<String, Object> certificateRequest = new HashMap<String, Object>();                
              String dn = "cn=" + (isTest ? "TEST " : "") + "${given_name} ${family_name},givenname=${given_name},surname=${family_name},c=${country},serialNumber=${evidence_id}";
              Log.debug("On-demand certificate DN for Swisscom sign request: " + dn);
              certificateRequest.put("sc.DistinguishedName", dn);
              {
                Map<String, Object> stepupAuthorization = new HashMap<String, Object>();
                certificateRequest.put("sc.StepUpAuthorisation", stepupAuthorization);
                {
                  Map<String, Object> phoneOTP = new HashMap<String, Object>();
                  stepupAuthorization.put("sc.Phone", phoneOTP);
                  // The mobile number, label and language go into the phone step-up block and are
                  // not checked here.
                  phoneOTP.put("sc.MSISDN", mobile);
                  phoneOTP.put("sc.Message", label);
                  phoneOTP.put("sc.Language", language);
                }
                optionalInputs.put("sc.CertificateRequest", certificateRequest);
              }
            }
            // Timestamp requests ask for an RFC 3161 token; all others ask for an RFC 3369 (CMS)
            // signature.
            optionalInputs.put("SignatureType", ts ? "urn:ietf:rfc:3161" : "urn:ietf:rfc:3369");
            // Three profile sets apply. Timestamps use timestamping plus batch processing, and
            // static names use batch processing only. On-demand names add on-demand certificate,
            // asynchronous processing and redirect to batch processing, which is what allows a
            // pending reply.
            String[] ap = ts ? new String[] {
                "urn:oasis:names:tc:dss:1.0:profiles:timestamping", 
                "http://ais.swisscom.ch/1.0/profiles/batchprocessing"}
            :
            (commonName.contains("static") ?
                new String[] {"http://ais.swisscom.ch/1.0/profiles/batchprocessing"} 
            :
              new String[] {
                  "http://ais.swisscom.ch/1.0/profiles/ondemandcertificate", 
                  "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing", 
                  "http://ais.swisscom.ch/1.1/profiles/redirect", 
                  "http://ais.swisscom.ch/1.0/profiles/batchprocessing"});
            optionalInputs.put("AdditionalProfile", ap);
            // A timestamp inside the signature is requested only when the signature itself is not
            // a timestamp. Revocation information is requested in every case.
            if (!ts) {
              Map<String, Object> addTimestamp = new HashMap<String, Object>();
              optionalInputs.put("AddTimestamp", addTimestamp);
              addTimestamp.put("@Type", "urn:ietf:rfc:3161");
            }
            Map<String, Object> addRevInfo = new HashMap<String, Object>();
            optionalInputs.put("sc.AddRevocationInformation", addRevInfo);
            addRevInfo.put("@Type", "BOTH");
          }
        }
      }
      {
        Map<String, Object> inputDocuments = new HashMap<String, Object>();
        signRequest.put("InputDocuments", inputDocuments);
        {
          // each distinct hash is submitted only once
          Set<String> allhashes = new HashSet<String>();
          List<Map<String, Object>> xm = new ArrayList<Map<String, Object>>();
          for (Attachment a : atts) {
            String hashInBase64 = Base64Codec.encode(a.getHash());
            if (allhashes.add(hashInBase64)) {
              Map<String, Object> documentHash = new HashMap<String, Object>();
              xm.add(documentHash);
              {
                Map<String, Object> digestMethod = new HashMap<String, Object>();
                documentHash.put("dsig.DigestMethod", digestMethod);
                digestMethod.put("@Algorithm", ha.getUri());
              }
              documentHash.put("dsig.DigestValue", hashInBase64);
              // @ID repeats the Base64 digest, so the reply's @WhichDocument can be matched
              // against the same Base64 hash key in parseSignResponse.
              documentHash.put("@ID", hashInBase64);
            }
          }
          // Every entry uses the single digest algorithm passed in, whatever the attachment.
          inputDocuments.put("DocumentHash", xm.toArray(new HashMap[0]));
          Log.debug(xm.size() + " document hashes added to the Swisscom AIS request.");
        }        
      }
    }
    
    String requestToSwisscom = JsonUtil.toJson(swisscomRequest, true, true);


    // send the request to swisscom
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Accept", "application/json");
    HttpClient con0; 
    HttpResponse response;
    try {
      // The body is the JSON tree encoded as UTF-8 and sent with plain application/json, which the
      // reply must also carry.
      con0 = new HttpRequest(signUrl, "POST", connectionSettings, 0, Integer.MAX_VALUE, null, true, 30, headers, requestToSwisscom.getBytes(StandardCharsets.UTF_8), "application/json", false);
      con0.execute();
      response = con0.getResponse(false);
    } catch (ServiceException e) {
      Log.exception(e);
      throw new IOException("Could not send a request to the Swisscom All-in Signing Service: " + e.getMessage());
    }

    String[] contentTypes = con0.getHeaderValues("Content-Type");
    boolean isJson = false;
    if ((null != contentTypes) && (contentTypes.length > 0))
      isJson = contentTypes[0].toLowerCase().startsWith("application/json");

    if (!isJson)
      throw new ParseException("The sign response from the Swisscom All-in Signing Service: is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);

    String responseString = null;

    try {
      String enc = response.getCharset();
      responseString = new String(response.getBody(), enc == null ? "UTF-8" : enc);
      JsonObject swisscomResponse = JsonParser.parse(responseString);
      // The SigningRequest is built from the same requestId, common name, on-demand flag and
      // attachments. parseSignResponse then fills it in place.
      SigningRequest sr = new SigningRequest(requestId, commonName, onDemand, atts);
      parseSignResponse(sr, swisscomResponse, responseString, ts);
      return sr;
    } catch (Exception e) {
      String message = "Unparseable Swisscom All-in Signing Service (AIS) response: " + responseString;
      Log.error(message);
      Log.exception(e);
      throw new ParseException(message + ": " + e.getMessage(), 0);
    }
  }

  // ---------------------------------------------------------------------------------------------

  private static void parseSignResponse(SigningRequest sr, JsonObject swisscomResponse, String responseString, boolean ts) throws ParseException, JsonException {

    // was the signature successful?
    JsonObject signResponse = null;
    JsonObject result = null;
    // Two reply shapes are accepted. Only the SignResponse wrapper sets signResponse; the bare
    // Response wrapper supplies just the Result, which is enough for the error branch.
    if (swisscomResponse.has("SignResponse")) {
      signResponse = swisscomResponse.getObject("SignResponse");
      result = signResponse.getObject("Result");
    } else if (swisscomResponse.has("Response")) {
      result = swisscomResponse.getObject("Response").getObject("Result");
    } 

    // missing result or result major element?
    if (null == result)
      throw new ParseException("Result missing in Swisscom AIS response: " + responseString, 0);
    String resultMajor = result.getString("ResultMajor");      
    if (null == resultMajor)
      throw new ParseException("ResultMajor missing in Swisscom AIS response: " + responseString, 0);

    // main flags
    boolean success = "urn:oasis:names:tc:dss:1.0:resultmajor:Success".equals(resultMajor); 
    boolean pending = "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing:resultmajor:Pending".equals(resultMajor);
    boolean error = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError".equals(resultMajor) || "http://ais.swisscom.ch/1.0/resultmajor/SubsystemError".equals(resultMajor);

    // the sign response is present in success and in pending
    if (success || pending) {

      // no sign response?
      if (null == signResponse)
        throw new ParseException("SignResponse missing in Swisscom AIS response: " + responseString, 0);

      // check the request id
      String requestId = signResponse.getString("@RequestID");
      if (null == requestId)
        throw new ParseException("RequestID missing in SignResponse from Swisscom AIS: " + responseString, 0);
      // In both the success and pending cases the echoed @RequestID must equal sr.getFileName().
      // If it differs, the reply is rejected before any attachment is touched.
      if (!requestId.equals(sr.getFileName()))
        throw new ParseException("RequestID " + requestId + " in SignResponse from Swisscom AIS is not equal to the request " + sr.getFileName() + ": " + responseString, 0);

    }

    // ---------------------------------------------------------------------------------------------
    // success
    // ---------------------------------------------------------------------------------------------

    if (success) {

      // signature result
      JsonObject signatureObject = signResponse.getObject("SignatureObject");
      if (null == signatureObject)
        throw new ParseException("SignatureObject missing in Swisscom AIS response with status success: " + responseString, 0);
      JsonObject other = signatureObject.getObject("Other");
      if (null == other)
        throw new ParseException("Other missing in SignatureObject in Swisscom AIS response with status success: " + responseString, 0);
      JsonObject signatureObjects = other.getObject("sc.SignatureObjects");
      if (null == signatureObjects)
        throw new ParseException("sc.SignatureObjects missing in Other in SignatureObject in Swisscom AIS response with status success: " + responseString, 0);
      Object extendedSignatureObject = signatureObjects.get("sc.ExtendedSignatureObject");
      if (null == extendedSignatureObject)
        throw new ParseException("sc.ExtendedSignatureObject missing in sc.SignatureObjects in Other in SignatureObject in Swisscom AIS response with status success: " + responseString, 0);
      List<JsonObject> xso = new ArrayList<JsonObject>();
      // The service may return one object or an array of them, and both forms are normalised into
      // the list xso.
      if (extendedSignatureObject instanceof JsonArray) {
        JsonArray esoj = (JsonArray) extendedSignatureObject;
        for (int i=0; i<esoj.size(); ++i)
          xso.add(esoj.getObject(i));
      } else if (extendedSignatureObject instanceof JsonObject)
        xso.add((JsonObject) extendedSignatureObject);        
      int sigCount = xso.size();

      {
        Attachment[] dataToBeSigned = sr.getAttachments();
        // Attachments are grouped by their Base64 hash, the same key that sign used for @ID, so
        // one signature object can serve every attachment with that hash.
        Map<String, List<Attachment>> documents = new HashMap<String, List<Attachment>>();
        for (Attachment a : dataToBeSigned) {
          String hash = Base64Codec.encode(a.getHash());
          List<Attachment> xl = documents.computeIfAbsent(hash, t -> new ArrayList<Attachment>());
          xl.add(a);
          documents.put(hash, xl);
        }

        for (int i=0; i<sigCount; ++i) {
          JsonObject eso = xso.get(i);
          String wd = eso.getString("@WhichDocument");
          if (null == wd)
            throw new ParseException("@WhichDocument missing in signature object " + i + " in Swisscom AIS response with status success: " + responseString, 0);
          // A @WhichDocument that matches no submitted hash rejects the whole reply.
          List<Attachment> xl = documents.get(wd);
          if (null == xl)
            throw new ParseException("@WhichDocument in signature object " + i + " in Swisscom AIS response with status success contains a document hash which we did not submit for signature: " + responseString, 0); 

          // Timestamp replies carry the token under Timestamp/RFC3161TimeStampToken. Signature
          // replies carry it under Base64Signature/$.
          JsonObject b64Signature = eso.getObject(ts ? "Timestamp" : "Base64Signature");
          if (null == b64Signature)
            throw new ParseException("Base64Signature missing in signature object " + i + " in Swisscom AIS response with status success: " + responseString, 0);
          String base64 = b64Signature.getString(ts ? "RFC3161TimeStampToken" : "$");
          if (null == base64)
            throw new ParseException("The Base64 signature is missing in signature object " + i + " in Swisscom AIS response with status success: " + responseString, 0);
          // Every attachment sharing the hash gets the decoded signature. If one already has a
          // signature, the hash was answered twice: two objects naming the same @WhichDocument
          // make the second one fail here.
          for (Attachment a : xl) {
            if (null != a.getSignature())
              throw new ParseException("@WhichDocument in signature object " + i + " in Swisscom AIS response with status success is a duplicate: " + responseString, 0);
            a.setSignature(Base64Codec.decode(base64));
          }
        }
      }

      // OCSP
      JsonObject optionalOutputs = signResponse.getObject("OptionalOutputs");
      if (null != optionalOutputs) {
        JsonObject sriJson = optionalOutputs.getObject("sc.RevocationInformation");
        if (null != sriJson) {
          JsonObject ocspsJson = sriJson.getObject("sc.OCSPs");
          if (null != ocspsJson) {
            String ocspJson = ocspsJson.getString("sc.OCSP");
            if (null != ocspJson) {
              byte[] ocsp = Base64Codec.decode(ocspJson);
              sr.setOcspResponses(new byte[][] {ocsp});
            }
          }          
        }

      }

      // now we are done, because all signatures have been attached and other signature infos have been set as well
      sr.setCompleted();
    }

    // ---------------------------------------------------------------------------------------------
    // pending
    // ---------------------------------------------------------------------------------------------

    else if (pending) {

      // A pending reply must carry OptionalOutputs with async.ResponseID, which identifies the job
      // for later polling.
      JsonObject optionalOutputs = signResponse.getObject("OptionalOutputs");
      if (null == optionalOutputs)
        throw new ParseException("OptionalOutputs missing in Swisscom AIS response with status pending: " + responseString, 0);
      String responseId = optionalOutputs.getString("async.ResponseID");
      if (null == responseId)
        throw new ParseException("async.ResponseID missing in Swisscom AIS response with status pending: " + responseString, 0);
      
      // the consent URL is optional
      JsonObject stepupAuthorisationInfo = optionalOutputs.getObject("sc.StepUpAuthorisationInfo");
      // The consent URL stays null when no step-up info is present. Once
      // sc.StepUpAuthorisationInfo appears, both sc.Result and sc.ConsentURL become required.
      String consentURL = null;
      if (null != stepupAuthorisationInfo) {
        JsonObject res = stepupAuthorisationInfo.getObject("sc.Result");
        if (null == res)
          throw new ParseException("sc.Result missing in sc.StepUpAuthorisationInfo of Swisscom AIS response with status pending: " + responseString, 0);
        consentURL = res.getString("sc.ConsentURL");
        if (null == consentURL)
          throw new ParseException("sc.ConsentURL missing in sc.StepUpAuthorisationInfo of Swisscom AIS response with status pending: " + responseString, 0);
      }
      
      sr.setPending(responseId, consentURL);

    }

    // ---------------------------------------------------------------------------------------------
    // error (might be due to step-up timeout or cancel)
    // ---------------------------------------------------------------------------------------------

    else if (error) {
      // The error branch does not need a SignResponse. A step-up timeout or cancel only sets a
      // flag on the request and is not thrown.
      Log.error("Swisscom AIS request error result: " + result);
      String resultMinor = result.getString("ResultMinor");
      if ("http://ais.swisscom.ch/1.1/resultminor/subsystem/StepUp/timeout".equals(resultMinor))
            sr.setTimedOut(true);
          else if ("http://ais.swisscom.ch/1.1/resultminor/subsystem/StepUp/cancel".equals(resultMinor))
            sr.setCancelled(true);
          else {

            // get the result message
            JsonObject msgJson = result.getObject("ResultMessage");
            // Other errors store the ResultMessage text on the request. Without that text the
            // reply is rejected as a ParseException instead.
            if ((msgJson != null) && msgJson.has("$")) {
              String msg = msgJson.getString("$");
              sr.setErrorMessage(msg);
            } else
              throw new ParseException("Swisscom AIS request error: " + responseString, 0);
          
          } 

    }
    
    // neither success nor pending
    else
      throw new ParseException("ResultMajor in Swisscom AIS response is neither success nor pending: " + responseString, 0);

  }

  // ---------------------------------------------------------------------------------------------

  public void pollPending(SigningRequest sr) throws ParseException, IOException, MalformedURLException, UnsupportedEncodingException {

    // prepare the request for swisscom
    Map<String, String> headers = new HashMap<String, String>();
    final String accept = "application/json";
    headers.put("Accept", accept);

    Map<String, Object> content = new HashMap<String, Object>();
    Map<String, Object> pendingRequest = new HashMap<String, Object>();
    content.put("async.PendingRequest", pendingRequest);
    {
      pendingRequest.put("@Profile", "http://ais.swisscom.ch/1.1");
      {
        Map<String, Object> optionalInputs = new HashMap<String, Object>();
        pendingRequest.put("OptionalInputs", optionalInputs);
        {
          Map<String, Object> claimedIdentity = new HashMap<String, Object>();
          // The claimed identity name comes from sr.getContentType().
          claimedIdentity.put("Name", sr.getContentType());
          optionalInputs.put("ClaimedIdentity", claimedIdentity);
        }
        // sr.getHashAlgorithm() supplies the async.ResponseID. A null value throws an unchecked
        // IllegalStateException before any network call.
        String responseId = sr.getHashAlgorithm();
        if (null == responseId)
          throw new IllegalStateException("The async.ResponseID from the sign request has disappeared.");
        optionalInputs.put("async.ResponseID", responseId);
      }
    }

    String contentString = JsonUtil.toJson(content, true, true);
    byte[] bytes = contentString.getBytes(StandardCharsets.UTF_8);

    // send the request to swisscom
    HttpClient con0; 
    HttpResponse response;
    try {
      // POST to the pending endpoint with the same transport arguments as the sign call.
      con0 = new HttpRequest(pendingUrl, "POST", connectionSettings, 0, Integer.MAX_VALUE, null, true, 30, headers, bytes, "application/json", false);
      con0.execute();
      response = con0.getResponse(false);
    } catch (ServiceException e) {
      Log.exception(e);
      throw new IOException("Could not send a pending request to the Swisscom All-in Signing Service for the async.ResponseID=" + sr.getHashAlgorithm() + ": " + e.getMessage());
    }

    String[] contentTypes = con0.getHeaderValues("Content-Type");
    boolean isJson = false;
    if ((null != contentTypes) && (contentTypes.length > 0))
      isJson = contentTypes[0].toLowerCase().startsWith(accept);

    if (!isJson)
      throw new ParseException("The pending response to the Swisscom All-in Signing Service for the async.ResponseID=" + sr.getHashAlgorithm() + " is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);

    String responseString = null;

    try {
      String enc = response.getCharset();
      responseString = new String(response.getBody(), enc == null ? "UTF-8" : enc);
      JsonObject swisscomResponse = JsonParser.parse(responseString);
      // Polls are always parsed with ts false, so only Base64Signature objects are read. Because
      // only JsonException is caught here, a ParseException from parseSignResponse reaches the
      // caller unwrapped, unlike in sign.
      parseSignResponse(sr, swisscomResponse, responseString, false);

    } catch (JsonException e) {
      String message = "Unparseable pending response from the Swisscom All-in Signing Service for the async.ResponseID=" + sr.getHashAlgorithm() + ": " + responseString;
      Log.error(message);
      Log.exception(e);
      throw new ParseException(message + ": " + e.getMessage(), 0);
    }
  }

  // ---------------------------------------------------------------------------------------------

  public String verifyEvidence(String givenName, String lastName, String country, String mobile, boolean reauth) throws ParseException, IOException, ServiceException, MalformedURLException, UnsupportedEncodingException {
    // prepare the request for swisscom
    Map<String, String> headers = new HashMap<String, String>();
    final String accept = "application/json";
    headers.put("Accept", accept);

    Map<String, Object> content = new HashMap<String, Object>();
    {
      content.put("msisdn", mobile);
      // Parts are joined with ", ". Given name Ann, last name Lee and country CH give "gn=Ann,
      // sn=Lee, cn=Ann Lee, c=CH".
      String dn = "gn=" + givenName + ", sn=" + lastName + ", cn=" + givenName + " " + lastName + ", c=" + country;
      Log.debug("Swisscom Verify-call for DN: " + dn);
      content.put("distinguishedName", dn);
      // The assurance level is sent as the number 4, not as a string.
      content.put("assuranceLevel", 4);

      // reauth true sends the eidas jurisdiction; false sends zertes.
      String jurisdiction = reauth ? "eidas" : "zertes";
      content.put("jurisdiction", jurisdiction);
    }

    String contentString = JsonUtil.toJson(content, true, true);
    byte[] bytes = contentString.getBytes(StandardCharsets.UTF_8);

    // send the request to swisscom
    HttpClient con0; 
    HttpResponse response;
    try {
      con0 = new HttpRequest(verifyUrl, "POST", connectionSettings, 0, Integer.MAX_VALUE, null, false, 30, headers, bytes, "application/json", false);
      con0.execute();
      response = con0.getResponse(false);
    } catch (ServiceException e) {
      // Both branches rethrow a ServiceException with the original status code. A 404 only changes
      // the message to say the user was not found.
      if (e.getStatusCode() == 404)
        throw new ServiceException(e.getStatusCode(), "Did not find user at the Swisscom Registration Authority Service for msisdn=" + mobile + ", DN=" + content.get("distinguishedName") + ", jurisdiction=" + content.get("jurisdiction") + ": " + e.getMessage());
      else
        throw new ServiceException(e.getStatusCode(), "Could not send a verify-evidence request to the Swisscom Registration Authority Service for msisdn=" + mobile + ", DN=" + content.get("distinguishedName") + ", jurisdiction=" + content.get("jurisdiction") + ": " + e.getMessage());
    }

    String[] contentTypes = con0.getHeaderValues("Content-Type");
    boolean isJson = false;
    if ((null != contentTypes) && (contentTypes.length > 0))
      isJson = contentTypes[0].toLowerCase().startsWith(accept);

    if (!isJson)
      throw new ParseException("The verify-evicende response from the Swisscom Registration Authority Service for msisdn=" + mobile + ", DN=" + content.get("distinguishedName") + ", jurisdiction=" + content.get("jurisdiction") + ":  is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);

    String responseString = null;

    try {
      String enc = response.getCharset();
      responseString = new String(response.getBody(), enc == null ? "UTF-8" : enc);
      JsonObject swisscomResponse = JsonParser.parse(responseString);
      // evidenceId must be present, but only serialNumber is returned.
      if (null == swisscomResponse.getString("evidenceId"))
        throw new ParseException("Missing evidenceId in the identification start response from the Swisscom Smart Registration Service for for msisdn=" + mobile + ", DN=" + content.get("distinguishedName") + ", jurisdiction=" + content.get("jurisdiction") + ": " + responseString, 0);
      String serialNumber = swisscomResponse.getString("serialNumber");
      if (null == serialNumber)
        throw new ParseException("Missing serialNumber in the identification start response from the Swisscom Smart Registration Service for msisdn=" + mobile + ", DN=" + content.get("distinguishedName") + ", jurisdiction=" + content.get("jurisdiction") + ": " + responseString, 0);

      return serialNumber;
    } catch (JsonException e) {
      String message = "Unparseable response for the identification start request from the Swisscom Smart Registration Service for the provider " + mobile + ": " + responseString;
      Log.error(message);
      Log.exception(e);
      throw new ParseException(message + ": " + e.getMessage(), 0);
    }

  }

}
