package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilities to extract the necessary information from the firebase service account json file and to request an access token.
 * This is based on the OAuth2.0 JWT Bearer Token Flow for Google APIs.
 */
public class FirebaseTokenUtil
 {
   /**
    * Extracts the service account information from the firebase service account json file.
    * @param serviceAccountJson The firebase service account json file
    * @return A json object containing the service account information.
    * @throws ServiceException
    */
  public static JsonObject parseServiceAccount(byte[] serviceAccountJson) throws ServiceException {
    // Only presence is checked for the keys other than 'type'; getAccessToken relies on
    // project_id, private_key_id, private_key, client_email and token_uri being there.
    try{
      JsonObject json = JsonParser.parse(serviceAccountJson);

      if(!json.containsKey("type")){
        throw new ServiceException("Firebase Service Account JSON does not contain 'type' key.");
      }
      // The comparison ignores case, so 'Service_Account' is accepted too.
      if(!(json.getString("type").equalsIgnoreCase("service_account"))){
        throw new ServiceException("Firebase Service Account JSON key 'type' doesn not have the" +
            " expected value 'service_account' but '" + json.getString("type") + "'");
      }
      if(!json.containsKey("project_id")){
        throw new ServiceException("Firebase Service Account JSON does not contain 'project_id' key.");
      }
      if(!json.containsKey("private_key_id")){
        throw new ServiceException("Firebase Service Account JSON does not contain 'private_key_id' key.");
      }
      if(!json.containsKey("private_key")){
        throw new ServiceException("Firebase Service Account JSON does not contain 'private_key' key.");
      }
      if(!json.containsKey("client_email")){
        throw new ServiceException("Firebase Service Account JSON does not contain 'client_email' key.");
      }
      if(!json.containsKey("token_uri")){
        throw new ServiceException("Firebase Service Account JSON does not contain 'token_uri' key.");
      }
      return json;
    }catch(JsonException ioe){
      // The parser's message is logged but left out of the thrown exception.
      Log.error(ioe);
      Log.error("Can't parse Firebase Service Account JSON: " + ioe.getMessage());
      throw new ServiceException("Can't parse Firebase Service Account JSON");
    }
  }

  /**
   * Generates a signed JWT and requests an access token from the token endpoint.
   * @param serviceAccount The service account json object.
   * @return The access token for the firebase cloud messaging api.
   * @throws ServiceException
   */
  public static String getAccessToken(JsonObject serviceAccount) throws ServiceException {
    // Expects an object returned by parseServiceAccount. token_uri is used both as the JWT
    // audience and as the endpoint the token is requested from. Each call signs a new JWT and
    // makes one request; nothing is cached here.
    Log.debug("Generating signed JWT to request an access token for the Firebase Cloud Messaging API with Project ID " + serviceAccount.getString("project_id"));
    String signedJwt = createSignedJwt(serviceAccount.getString("private_key_id"), serviceAccount.getString("client_email"),
        serviceAccount.getString("token_uri"), serviceAccount.getString("private_key"));
    Log.info("Requesting an Access Token from the Google OAuth Token Endpoint to send Push Notifications with Firebase Cloud Messaging.");
    String accessToken = requestAccessToken(signedJwt, serviceAccount.getString("token_uri"));
    Log.info("Successfully requested a new access token for the Firebase Cloud Messaging");
    return accessToken;
  }

  /**
   * Creates a signed JWT to authenticate with the Google OAuth2.0 Token Endpoint and request an
   * Access Token for the Firebase Cloud Messaging API.
   *
   * @param keyId The key id from the service account json file.
   * @param clientEmail The client email from the service account json file.
   * @param tokenUri The Google OAuth2.0 token uri from the service account json file.
   * @param privateKey The private key from the service account json file.
   * @return The signed jwt.
   * @throws ServiceException
   */
  private static String createSignedJwt(String keyId, String clientEmail,
                                        String tokenUri, String privateKey) throws ServiceException {
    // The kid header names which service account key signed the token; RS256 means the key must be
    // RSA.
    Map<String, Object> jwtHeaders = new HashMap<>();
    jwtHeaders.put("kid", keyId);
    jwtHeaders.put("alg", "RS256");
    jwtHeaders.put("typ", "JWT");

    Map<String, Object> jwtClaims = new HashMap<>();

    // The service account is both issuer and subject.
    jwtClaims.put("iss", clientEmail);

    jwtClaims.put("sub", clientEmail);

    // the audience is the token uri
    jwtClaims.put("aud", tokenUri);

    // Seconds since the epoch: 1700000000123 ms becomes 1700000000, and exp is that plus 3600, one
    // hour later.
    long now = System.currentTimeMillis()/1000;
    jwtClaims.put("iat", now);
    jwtClaims.put("exp", now + 3600);

    // firebase messaging scope
    jwtClaims.put("scope", "https://www.googleapis.com/auth/firebase.messaging");

    PrivateKeyHolder privateKeyHolder;
    try{
      // Only the first block decoded from the private key text is used; its bytes are parsed as a
      // private key info structure.
      RsaPrivateKey key = (RsaPrivateKey) PrivateKeyInfoCodec.decodePrivateKey((AsnSequence)Asn1Parser.parse(Base64Util.decode(privateKey)[0].getData()));
      privateKeyHolder = new PrivateKeyHolder(key, RequestContext.getProvider());
    }catch(CipherKeyException | ParseException | IOException e){
      // The thrown exception carries no cause or detail; these go only to the log.
      Log.error(e, "Firebase Service Account JSON does not contain a valid RSA private key: " + e.getMessage());
      throw new ServiceException("Firebase Service Account JSON does not contain a valid private key");
    }
    try{
      return JwsSerializer.buildJws(jwtHeaders, jwtClaims, true, true, privateKeyHolder, false);
    }catch(Exception ex){
      // Any signing failure is turned into a ServiceException.
      Log.error(ex, "Could not sign the JWT to get the access token for the firebase push notifications: " + ex.getMessage());
      throw new ServiceException("Could not sign the JWT to get the access token for the firebase push notifications");
    }
  }

  /**
   * Requests an access token for the firebase cloud messaging api.
   * @param signedJwt The signed JWT used to authenticate with the token uri.
   * @param tokenUri The token uri from the service account json file.
   * @return An access token for the firebase cloud messaging api.
   * @throws ServiceException
   */
  private static String requestAccessToken(String signedJwt, String tokenUri) throws ServiceException {
    // Uses the request context's provider and the configured URL connection choice.
    ConnectionSettings settings = new ConnectionSettings(RequestContext.getProvider());
    OAuthTokenRequest client = new OAuthTokenRequest(tokenUri, settings, null, null,
        null, null, RequestContext.getInstance().getConfiguration().isUseJdkUrlConnection());
    return client.requestJwtBearerToken(signedJwt);
  }
 }
