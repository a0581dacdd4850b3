/*
 * Drives an eID identification through SAML in two HTTP round trips. The URL and QR helpers give
 * the eID client a session ID, and the client then calls handleEidRequest on one of two paths. On
 * the request path, handleSamlRequest checks the EidServerSession and answers with a 303 redirect.
 * That redirect carries a signed AuthnRequest whose attribute extension is encrypted for the
 * identity provider. On the response path, the code parses the raw query, verifies the redirect
 * signature with the metadata signing cert, inflates and parses the response, matches InResponseTo
 * against AuthnRequestRegistry and stores the attributes. The two calls share state only through
 * the EidServerSession, whose state moves from EID_CLIENT_READ_REQUEST to SUCCESSFUL or FAILED.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import welroren.mobile.bo.EidConfig;

/**
 * Creates the SAML request messages which tell the eID client which service provider shall be called and what attributes are needed. Also parses the
 * SAML responses after identifications, validates them and stores the results in the eID server session.
 */
public class EidSamlService {

  /**
   * Create the URL at which the eID client fetches the SAML request for the given session
   */
  public static String buildSamlRequestUrl(String myUrl, String sessionId, boolean useSwitchToEid2Scheme) {

    // Concatenates without encoding, so sessionId must already be URL-safe. For base "B", session
    // "abc" and true, the result is "B/eIdSamlRequest?eidSessionId=abc&switchedfromdesktop". The
    // flag is a bare parameter that handleSamlRequest detects with hasParameter and carries into
    // the relay state.
    return new StringBuilder()
        .append(myUrl)
        .append("/")
        .append("eIdSamlRequest")
        .append("?")
        .append("eidSessionId")
        .append("=")
        .append(sessionId)
        .append(useSwitchToEid2Scheme ? "&switchedfromdesktop" : "")
        .toString();
  }

  /**
   * Build the URL which starts the identification in a mobile phone browser instead of the desktop browser
   */
  private static String buildSwitchToMobileUrl(String myUrl, String sessionId) {
    // Points at the /rest/v2/Eid endpoint rather than at eIdSamlRequest and always appends the
    // bare switchedfromdesktop flag, so the phone enters through that endpoint in the switched
    // scenario.
    return new StringBuilder()
        .append(myUrl)
        .append("/rest/v2/Eid?")
        .append("eidSessionId")
        .append("=")
        .append(sessionId)
        .append("&")
        .append("switchedfromdesktop")
        .toString();
  }

  /**
   * Create a QR code which can be scanned and read by a mobile device to start the identification of the user on a smart phone
   */
  public static String createSwitchQrCode(String myUrl, String sessionId) throws RestException {
    String switchToEid2Url = buildSwitchToMobileUrl(myUrl, sessionId);

    Log.info("Generating eID switch to mobile device QR code for " + switchToEid2Url);
    // QrCodeGenerator signals failure by returning null, which becomes the same RestException as
    // an encoding failure below.
    BufferedImage image = QrCodeGenerator.generate(switchToEid2Url);
    if (image == null) {
      Log.error("Could not generate eID QR code");
      throw new RestException("Failed to create QR code");
    }

    try {
      // The image is encoded by ImageEncoder and then turned into Base64 text for the caller to
      // embed; an exception from either step becomes a RestException.
      return Base64Codec.encode(ImageEncoder.encode(image));
    } catch (Exception e) {
      Log.error(e, "Could not convert QR code to base64.");
      throw new RestException("Failed to create QR code");
    }
  }

  /**
   * Build the URL which can be invoked in the browser to start a local eID Client and use it to do the identification of our authenticating user
   */
  public static String buildEidClientUrl(boolean useEid2ClientUrl, String myUrl, String sessionId, boolean switchToEid2ScenarioUrl) {
    String result;
    if (useEid2ClientUrl) {
      result = "eid://";
    } else {
      result = "http://";
    }
    // The whole SAML request URL is URL-encoded because it becomes the value of the tcTokenURL
    // parameter; its own ? and & would otherwise split the outer query.
    result += "127.0.0.1:24727/eID-Client?tcTokenURL=" + StringUtils.urlEncode(buildSamlRequestUrl(myUrl, sessionId, switchToEid2ScenarioUrl));
    return result;
  }

  /**
   * Create a SAML authentication request for the D-Trust eID service
   */
  private static SamlRequestBuilder buildAuthnRequest(String myEntityId, String myPostbackUrl, String dTrustEntityId,
      ParsedSignature extensionElement) {
    // The service URL serves as the issuer entity ID, the identity provider's entity ID is the
    // Destination, and the encrypted attribute request goes into the Extensions. The declared
    // prefixes are those of the eID, XML Schema, XML Signature and XML Encryption namespaces.
    return new SamlRequestBuilder(myEntityId)
        .setAssertionConsumerServiceUrl(myPostbackUrl)
        .setDestination(dTrustEntityId)
        .setExtensions(extensionElement)
        .addNamespace("eid", "http://bsi.bund.de/eID/")
        .addNamespace("xs", "http://www.w3.org/2001/XMLSchema")
        .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
        .addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#")
        .addNamespace("xenc", "http://www.w3.org/2001/04/xmlenc#");
  }

  /**
   * Builds the signed redirect URL for handleSamlRequest. The relay state is the session ID plus
   * "@" and an optional flag, e.g. "abc@switchedfromdesktop" or "abc@", which handleSamlResponse
   * splits again to recover both.
   */
  private static String buildAuthnRedirect(AttributeRequestBuilder attrs, String sessionId, boolean switchedToEid2ScenarioUrl,
      EidConfig eidConfig, Long orgId) throws IOException, SamlException, RestException {
    String relayState = sessionId + "@" + (switchedToEid2ScenarioUrl ? "switchedfromdesktop" : "");
    String myEntityId = eidConfig.getServiceUrl();
    String myPostbackUrl = eidConfig.getServiceUrl() + "/" + "eIdSamlResponse";
    String dTrustEntityId = eidConfig.getIdpEntityId();
    PrivateKeySpec myPrivateKey = EidConfigProvider.getPrivateKey(eidConfig);
    // Read the encryption cert from the metadata
    byte[] encCertificate;
    try {
      MetadataDescriptor descriptor = MetadataParser.parse(EidConfigProvider.getMetadata(eidConfig));
      // Only the first encryption certificate from the metadata is used. An empty list is a hard
      // failure, because the attribute extension cannot be encrypted without one.
      if (descriptor.getEncryptionCertificates().isEmpty()) {
        throw new RestException("There are no encryption certs included in the metadata");
      }
      encCertificate = descriptor.getEncryptionCertificates().get(0).getEncoded();
    } catch (IOException | ServiceException | ParseException | CertificateValidationException ex) {
      Log.error("Can't get encryption cert from metadata: " + ex);
      throw new RestException("Can't get encryption cert from metadata", ex);
    }
    // The attribute request stored in the session is turned into an extension and encrypted with
    // that certificate before it is placed into the AuthnRequest.
    ParsedSignature extensionElement = AuthnRequestExtensionBuilder.encryptAuthnRequestExtension(
        AuthnRequestExtensionBuilder.createAuthnRequestExtension(attrs), encCertificate);
    SamlRequestBuilder authnRequest = buildAuthnRequest(myEntityId, myPostbackUrl, dTrustEntityId, extensionElement);
    // The "eID" label passed here is the provider name that handleSamlResponse expects on the
    // registered request it finds by InResponseTo; the redirect is signed with the configured
    // private key.
    return SamlRedirectBuilder.buildRedirectUrl(authnRequest, relayState, orgId, dTrustEntityId, "eID", false, myPrivateKey);
  }

  /**
   * Verify that the identification report was signed with the certificate of the D-Trust eID service from the SAML metadata
   */
  private static void verifyIdentificationReport(String transactionAttestationJwt, CertificateParser eIdMiddlewareCertificate) throws ParseException {
    // Checks a JWS in two steps. First, the x5t#S256 header must equal the SHA-256 of the metadata
    // signing certificate's encoding; then the RSA signature must match a hash of the signing
    // input. Every failure is a ParseException, which handleSamlResponse turns into a FAILED
    // session.
    Log.info("eID response contains identification report.");
    IdToken idTokenJwt = new IdToken(transactionAttestationJwt);
    // Perform JWS signature validation
    String algorithm = idTokenJwt.getHeader().getString("alg");
    String certHashForm = idTokenJwt.getHeader().getString("x5t#S256");
    // A missing thumbprint is rejected instead of skipping the certificate comparison.
    if (certHashForm == null) {
      throw new ParseException("eID Transaction Attestation JWT is missing the x5t#S256 key", 0);
    }
    // The header holds base64url text, which is converted to standard Base64 before being decoded
    // into the raw SHA-256 digest.
    byte[] certHash = Base64Codec.decodeBytes(Base64Codec.urlSafeToStandard(certHashForm));
    // Verify cert hash
    Sha256Digest certDigest = new Sha256Digest();
    certDigest.update(eIdMiddlewareCertificate.getEncoded());
    byte[] certHash2 = certDigest.digest();
    if (!Arrays.equals(certHash, certHash2)) {
      throw new ParseException("The expected cert hash " + HexEncoder.toHex(certHash)
          + " from the JWT doesn't match the actual signers cert hash " + HexEncoder.toHex(certHash2) + " loaded from the SAML metadata.", 0);
    }
    byte[] signingInput = idTokenJwt.getSigningInput();
    HashAlgorithm hashAlgo;
    // Compute the hash
    if (algorithm.equalsIgnoreCase("RS256")) {
      hashAlgo = new Sha256Digest();
    } else if (algorithm.equalsIgnoreCase("RS512")) {
      hashAlgo = new Sha512Digest();
    } else {
      throw new ParseException("eID Transaction Attestation JWT has alg " + algorithm + " but we expected RS512 or RS256", 0);
    }
    hashAlgo.update(signingInput);
    byte[] signingHash = hashAlgo.digest();
    // Verify the signature using RSA
    byte[] signature = idTokenJwt.getSignature();
    // The public key is rebuilt from the metadata certificate's modulus and exponent, not taken
    // from the token.
    RsaPublicKey publicKey = new RsaPublicKey(new BigInteger(eIdMiddlewareCertificate.getModulus()),
        new BigInteger(eIdMiddlewareCertificate.getPublicExponent()));
    if (!RsaParameterParser.verify(signature, signingHash, 0, hashAlgo.getAlgorithm(), publicKey)) {
      throw new ParseException("Can't verify Identity Report because the sig " + HexEncoder.toHex(signature) + " doesn't match the expected hash "
          + HexEncoder.toHex(signingHash), 0);
    }
  }

  /**
   * Handles both requests from the eID client for a SAML redirect to the D-Trust eID service and the SAML responses after an identification.
   */
  public static void handleEidRequest(SecSignWebHandler wh) {
    // Entry point for both eID callbacks. Without the eID licence feature it only logs and
    // returns, before any database connection is taken.
    RequestContext ctx = RequestContext.getInstance();
    if (!ctx.getLicence().isEidEnabled()) {
      Log.error("eID is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
      return;
    }

    Connection dbCon = null;
    try {
      // One connection serves the whole callback: it is committed after dispatch, rolled back on
      // any exception and released in finally.
      dbCon = ctx.getConnection();
      EidConfigProvider configProvider = new EidConfigProvider(ctx, null);
      EidConfig eidConfig = configProvider.loadConfig(wh.getOrgId(), dbCon);
      // The handlers need all three of IdP entity ID, signing key and metadata. A missing one
      // raises a 400 RestException, which the catch below only logs after rolling back.
      if (eidConfig.getIdpEntityId() == null ||
              eidConfig.getSigningKey() == null ||
              eidConfig.getMetadata() == null) {
        String message = "eID config is not set for orgid " + wh.getOrgId();
        throw new RestException(message, 400);
      } else {
        // Dispatch uses the last path segment (/eIdSamlRequest, or under /SecPKI). An unknown path
        // is only logged, and the transaction is still committed.
        if (wh.getTarget().getPath().endsWith("/eIdSamlRequest")) {
          handleSamlRequest(wh, eidConfig);
        } else if (wh.getTarget().getPath().endsWith("/eIdSamlResponse")) {
          handleSamlResponse(wh, eidConfig);
        } else {
          Log.error("Can't process eID request with path \"" + wh.getRequestPath() + "\"");
        }
      }
      ctx.commit(dbCon);
    } catch (Exception e) {
      Log.error(e);
      Log.error("Rollback SecPKI's data base during an eID SAML request due to: " + e.getMessage());
      ctx.rollback(dbCon, e);
      Log.error("eID SAML request failed: " + e.getMessage());
      return;

    } finally {
      ctx.release(dbCon);
    }

  }

  /**
   * Answers the eID client's tcTokenURL fetch. The eidSessionId parameter must name an existing
   * EidServerSession of this org that has not already succeeded. The state is set to
   * EID_CLIENT_READ_REQUEST before the redirect URL is built from the session's stored attribute
   * request, and the client is sent on with a 303.
   */
  private static void handleSamlRequest(SecSignWebHandler wh, EidConfig eidConfig) throws IOException, SamlException, RestException {
    Log.info("Received request from eID client for SAML redirect to D-Trust eID-Service");
    String sessionId = wh.getFirstParameterValue(new String[] { "eidSessionId" });
    if (sessionId == null) {
      throw new RestException("eID TC Token URL call is missing eidSessionId parameter", 400);
    }
    AbstractServerSession session = RequestContext.getInstance().getSessionManager().getSession(sessionId, wh.getOrgId());
    if (session == null) {
      throw new RestException("Session " + sessionId + " does not exist.", 400);
    }
    if (!(session instanceof EidServerSession)) {
      throw new RestException("Session " + sessionId + " is not of type EidServerSession but " + session.getClass(), 400);
    }
    EidServerSession eidSession = (EidServerSession) session;
    // Refusing a completed session prevents a second identification from replacing its stored
    // result.
    if (eidSession.getState() == EidSessionState.SUCCESSFUL) {
      String message = "eID Server Session " + sessionId
          + " was already successfully completed. Can't do a second identification for this eID server session of user " + eidSession.getUserName();
      Log.error(message);
      throw new RestException(message, 400);
    }
    eidSession.setState(EidSessionState.EID_CLIENT_READ_REQUEST);
    boolean switchedFromDesktop = wh.hasParameter("switchedfromdesktop");
    String redirectUrl = buildAuthnRedirect(eidSession.getRequest(), sessionId, switchedFromDesktop, eidConfig, wh.getOrgId());
    wh.redirect(redirectUrl, 303, null);
  }

  /**
   * Processes the identity provider's redirect-binding response. Errors found before the session
   * is known throw RestException. After that, each failed check marks the session FAILED with a
   * message and redirects the browser to the session's starting path with eidSessionId appended,
   * so the caller can read the outcome from the session.
   */
  private static void handleSamlResponse(SecSignWebHandler wh, EidConfig eidConfig) throws RestException, SamlException, IOException {
    Log.info("Received eID SAML response from eID client");
    String samlResponseB64 = null;
    String sigAlg = null;
    String sig = null;
    String relayState = null;
    // The raw query string is split by hand so every value keeps the URL-encoded form in which it
    // arrived. Those raw values go to the signature check, and only RelayState and SAMLResponse
    // are decoded afterwards.
    String qs = wh.getRequest().getQueryString();
    String[] qsParams = qs.split("&");
    for (String qsParam : qsParams) {
      String[] qsParts = qsParam.split("=");
      // Unknown parameter names are ignored, and a repeated name keeps its last value.
      switch (qsParts[0]) {
      case "SAMLResponse":
        samlResponseB64 = qsParts[1];
        break;
      case "SigAlg":
        sigAlg = qsParts[1];
        break;
      case "Signature":
        sig = qsParts[1];
        break;
      case "RelayState":
        relayState = qsParts[1];
        break;
      }
    }
    if (samlResponseB64 == null) {
      throw new RestException("eID response is missing SAMLResponse parameter", 400);
    }
    if (sigAlg == null) {
      throw new RestException("eID response is missing SigAlg parameter", 400);
    }
    if (sig == null) {
      throw new RestException("eID response is missing Signature parameter", 400);
    }
    if (relayState == null) {
      throw new RestException("eID response is missing RelayState parameter", 400);
    }
    // The relay state contains the session ID, optionally followed by "@switchedfromdesktop"
    String relayStateText = StringUtils.urlDecode(relayState, StandardCharsets.UTF_8);
    String[] relayStateParts = relayStateText.split("@");
    // Because split drops trailing empty strings, "abc@" yields only ["abc"] and the flag is
    // false; "abc@switchedfromdesktop" yields two parts and sets it.
    boolean switchedFromDesktop =  relayStateParts.length == 2 && relayStateParts[1].equals("switchedfromdesktop");
    String sessionId = relayStateParts[0];
    AbstractServerSession session = RequestContext.getInstance().getSessionManager().getSession(sessionId, wh.getOrgId());
    if (session == null) {
      throw new RestException("Session " + sessionId + " does not exist.", 400);
    }
    if (!(session instanceof EidServerSession)) {
      throw new RestException("Session " + sessionId + " is not of type EidServerSession but " + session.getClass(), 400);
    }
    EidServerSession eidSession = (EidServerSession) session;
    CertificateParser eIdMiddlewareCertificate;
    try {
      // Only the first signing certificate is used, both for the redirect signature below and for
      // the identification report later.
      MetadataDescriptor descriptor = MetadataParser.parse(EidConfigProvider.getMetadata(eidConfig));
      if (descriptor.getSigningCertificates().isEmpty()) {
        String message = "There are no signing certs included in the metadata";
        Log.error(message);
        eidSession.setState(EidSessionState.FAILED);
        eidSession.setErrorMessage(message);
        String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
        wh.redirect(redirectUrl, 303, null);
        return;
      }
      eIdMiddlewareCertificate = descriptor.getSigningCertificates().get(0);
    } catch (IOException | ServiceException | ParseException | CertificateValidationException ex) {
      String message = "Can't get signing cert from metadata: " + ex;
      Log.error(message);
      eidSession.setState(EidSessionState.FAILED);
      eidSession.setErrorMessage(message);
      String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      wh.redirect(redirectUrl, 303, null);
      return;
    }

    // The signature is checked on the still-encoded, still-compressed values before any part of
    // the response is parsed.
    if (!SignatureVerifier.verifyRedirectSignature(null, samlResponseB64, relayState, sigAlg, sig, eIdMiddlewareCertificate)) {
      String message = "The signature of the eID SAML response is not valid.";
      Log.error(message);
      eidSession.setState(EidSessionState.FAILED);
      eidSession.setErrorMessage(message);
      String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      wh.redirect(redirectUrl, 303, null);
      return;
    }
    // extract SAML response
    byte[] samlResponseCompressed = Base64Codec.decode(StringUtils.urlDecode(samlResponseB64, StandardCharsets.UTF_8));
    // Redirect-binding messages use raw DEFLATE without a zlib header, hence the nowrap Inflater;
    // end() in finally frees its native resources on success and failure.
    Inflater inflater = new Inflater(true);
    ByteArrayOutputStream samlResponseDecompressedStream = new ByteArrayOutputStream();
    ByteArrayInputStream samlResponseCompressedStream = new ByteArrayInputStream(samlResponseCompressed);
    InflaterInputStream stream = new InflaterInputStream(samlResponseCompressedStream, inflater);
    try {
      int b;
      while ((b = stream.read()) != -1) {
        samlResponseDecompressedStream.write(b);
      }
      stream.close();
      samlResponseCompressedStream.close();
      samlResponseDecompressedStream.close();
    } catch (IOException e) {
      String message = "Can't deflate SAML response: " + e;
      Log.error(message);
      eidSession.setState(EidSessionState.FAILED);
      eidSession.setErrorMessage(message);
      String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      wh.redirect(redirectUrl, 303, null);
      return;
    } finally {
      inflater.end();
    }
    String samlResponse = new String(samlResponseDecompressedStream.toByteArray(), StandardCharsets.UTF_8);
    // The response's Destination is compared against the base URL plus /eIdSamlResponse, and the
    // configured decryption key is handed over for its encrypted parts.
    String expectedDestination = EidConfigProvider.getBaseUrl(eidConfig) + "/" + "eIdSamlResponse";
    SamlMessage samlMessage;
    try {
      samlMessage = new SamlMessage(samlResponse, false, expectedDestination, null, false, EidConfigProvider.getDecryptionKey(eidConfig));
    } catch (OidcException ex) {
      Log.error(ex, "Can't parse eID SAML response: " + ex.getMessage());
      eidSession.setState(EidSessionState.FAILED);
      eidSession.setErrorMessage(ex.getMessage());
      String redirectUrl;
      // Only this parse failure and the success path send a switched-over phone to the
      // SwitchBackToDesktop page; every other failure goes to the starting path.
      if (switchedFromDesktop) {
        Log.info(
            "User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");
        redirectUrl = eidConfig.getServiceUrl() + "/rest/v2/Eid/" + "SwitchBackToDesktop";
      } else {
        redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      }
      wh.redirect(redirectUrl, 303, null);
      return;
    }

    // InResponseTo must be present and must match a request in AuthnRequestRegistry registered for
    // the "eID" provider. When that request recorded an org, it must also be the current org.
    String requestID = samlMessage.getInResponseTo();
    if (requestID != null) {
      AuthnRequestRegistry.PendingRequest request = AuthnRequestRegistry.findRequest(requestID);
      if (request == null) {
        String message = "The SAML Response is sent in response to the request id " + requestID
            + " but this request id is unknown. Maybe this response was already processed earlier or it timed out.";
        Log.error(message);
        eidSession.setState(EidSessionState.FAILED);
        eidSession.setErrorMessage(message);
        String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
        wh.redirect(redirectUrl, 303, null);
        return;
      }
      if (!"eID".equals(request.identityProvider)) {
        String message = "The SAML Response with the InResponseTo ID " + request.requestId + " should be for the identity provider "
            + request.identityProvider + " but is for the identity provider " + "eID";
        Log.error(message);
        eidSession.setState(EidSessionState.FAILED);
        eidSession.setErrorMessage(message);
        String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
        wh.redirect(redirectUrl, 303, null);
        return;
      }
      // A registered request without orgId matches any org.
      if (request.orgId != null && !request.orgId.equals(wh.getOrgId())) {
        String message = "The SAML Response with the InResponseTo ID " + request.requestId + " should be for the orgid " + request.orgId
            + " but is for the orgid " + wh.getOrgId();
        Log.error(message);
        eidSession.setState(EidSessionState.FAILED);
        eidSession.setErrorMessage(message);
        String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
        wh.redirect(redirectUrl, 303, null);
        return;
      }
      Log.info("The SAML Response is sent in response to the request id " + request.requestId + " which was sent on " + request.sentDate);
    } else {
      String message = "The SAML Response does not contain a InResponseTo request ID, which is not allowed.";
      Log.error(message);
      eidSession.setState(EidSessionState.FAILED);
      eidSession.setErrorMessage(message);
      String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      wh.redirect(redirectUrl, 303, null);
      return;
    }

    // find the SAML response with our attributes in the data structure
    if ((samlMessage.getAssertions() != null) && (samlMessage.getAssertions().size() == 1)) {
      SamlAssertion assertion = samlMessage.getAssertions().get(0);
      SamlResponse response;
      EidAttributeReader attrs;
      try {
        response = assertion.getResponses().get(0);
        attrs = new EidAttributeReader(response);
        // The transaction attestation is optional; when present, its JWT must pass
        // verifyIdentificationReport or the whole response fails.
        if (attrs.getTransactionAttestationData() != null) {
          verifyIdentificationReport(attrs.getTransactionAttestationData(), eIdMiddlewareCertificate);
        }
      } catch (ParseException e) {
        String message = "Can't parse the eID response attributes: " + e;
        Log.error(message);
        eidSession.setState(EidSessionState.FAILED);
        eidSession.setErrorMessage(message);
        String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
        wh.redirect(redirectUrl, 303, null);
        return;
      }
      // the licence is consumed only after the identity assertions were validated
      try {
        LicenceManager.getInstance().consume(1);
      } catch (ServiceException ex) {
        Log.error(ex);
        Log.error("Licence is exhausted for eID identity verification. Please contact the support to increase your licence limits");
        // Clears any attributes the session already held before it is marked FAILED.
        eidSession.setAttributes((EidAttributeReader) null);
        eidSession.setState(EidSessionState.FAILED);
        eidSession.setErrorMessage("Server licence is exhausted for eID identifications. Please contact the support");
        String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
        wh.redirect(redirectUrl, 303, null);
        return;
      }
      // check again whether the session was completed in the meantime
      if (eidSession.getState() == EidSessionState.SUCCESSFUL) {
        String message = "eID Server Session " + eidSession.getSessionId()
            + " was already successfully completed. Can't do a second identification for this eID server session of user " + eidSession.getUserName();
        Log.error(message);
        throw new RestException(message, 400);
      }
      Log.info("eID identification process was successful. Redirecting user to starting path and passing the requested attributes from the eID");
      eidSession.setAttributes(attrs);
      eidSession.setState(EidSessionState.SUCCESSFUL);

      // Redirect the browser from the eID client back to the original caller
      String redirectUrl;
      if (switchedFromDesktop) {
        Log.info(
            "User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");
        redirectUrl = eidConfig.getServiceUrl() + "/rest/v2/Eid/" + "SwitchBackToDesktop";
      } else {
        redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      }
      wh.redirect(redirectUrl, 303, null);
      return;
    } else {
      String message = "eID SAML response doesn't contain the required EncryptedAssertion element";
      Log.error(message);
      eidSession.setState(EidSessionState.FAILED);
      eidSession.setErrorMessage(message);
      String redirectUrl = ConfigLookup.appendQuery(eidSession.getStartingPath(), "eidSessionId=" + eidSession.getSessionId());
      wh.redirect(redirectUrl, 303, null);
      return;
    }
  }
}
