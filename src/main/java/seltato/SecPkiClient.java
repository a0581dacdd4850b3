/*
 * Calls a SecPKI REST service over HTTP and maps its JSON answers onto smartcard, profile and
 * identity objects. Each public method builds a URL from baseUrl and sends a GET, or a JSON POST,
 * through sendRequest. sendRequest adds a bearer Authorization header when a token is set. The
 * response body always goes through parseResponse, which decodes it to a JsonObject and turns any
 * errorcode or errormsg field into a ParseException, so the parsers after it only see successful
 * payloads. The private static parsers read numbers that arrive as strings through
 * getOptionalLong. The connection settings, token and SSL flag are set once in the constructor and
 * shared by every request.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.user.bo.IdProfile;

/**
 * The SecPKI client.
 * 
 * IDs and other numbers (gotten from/sent to SecPKI) are long numbers.
 */
public class SecPkiClient {

  /**
   * Prefix of every request URL. The REST paths, which start with a slash, are appended by plain
   * concatenation, so a trailing slash here would give a double slash in each URL.
   */
  private String baseUrl;

  /**
   * Passed unchanged to HttpClient.send on every request.
   */
  private ConnectionSettings settings;

  /**
   * When null, requests go out with only the caller's headers; otherwise sendRequest adds "Bearer
   * " followed by this value as the Authorization header.
   */
  private String bearerToken;
  /**
   * Package-private, unlike the other fields; forwarded as the verifySsl argument of every
   * HttpClient.send call.
   */
  boolean verifySsl;


  /**
   * Stores the arguments as given, without validation.
   */
  public SecPkiClient (String baseUrl, ConnectionSettings settings, String bearerToken, boolean verifySsl) {
    this.baseUrl = baseUrl;
    this.settings = settings;
    this.bearerToken = bearerToken;
    this.verifySsl= verifySsl;
  }

  /**
   * Sends the request and returns the response.
   * 
   * @param url
   *   The URL.
   * @param requestMethod
   *   The HTTP request method.
   * @param requestHeaders
   *   The request headers.
   * @param postData
   *   The post data if any and <code>null</code> otherwise.
   * @param contentType
   *   Optional content type may be <code>null</code>.
   * @param followRedirects
   *   Whether to follow redirects.
   * @return
   *   The HTTP response.
   * @throws ServiceException
   *   If the request fails.
   */
  private final HttpResponse sendRequest (String url, String requestMethod, Map<String, String> requestHeaders,
                                          byte[] postData, String contentType, boolean followRedirects)
  throws ServiceException {
    // Without a token, the caller's header map, which may be null, is passed on untouched.
    if (null == bearerToken) { // headers do not need to be modified
    }
    else {
      // A singleton map is immutable, so it can be used alone but cannot have other headers added
      // to it.
      Map<String, String> bearerTokenHeader= Collections.singletonMap("Authorization", "Bearer "+ bearerToken);
      // With no caller headers, the immutable singleton becomes the whole header map.
      if (null == requestHeaders)
        requestHeaders= bearerTokenHeader;
      else {
        // Copies into a new map so the caller's map is never modified; putting the token header
        // last makes it replace any Authorization header the caller supplied.
        Map<String, String> headersCopy= new HashMap<>();
        headersCopy.putAll(requestHeaders);
        headersCopy.putAll(bearerTokenHeader);
        requestHeaders= headersCopy;
      }
    }
    try {
      return HttpClient.send(url, requestMethod, requestHeaders, postData, contentType, followRedirects, verifySsl, settings, 0, Integer.MAX_VALUE, null, false);
    } catch (Exception e) {
      // Any exception from the send, checked or unchecked, is logged and rethrown as
      // ServiceException, with the original kept as its cause.
      Log.logException(e);
      throw new ServiceException("Failed to send the request to SecPKI at '"+ url + "' authenticated with a bearer token: "+ e.getMessage(), e);
    }
  }


  /**
   * @return
   *   The list of active smartcard profiles that are assigned to the user.
   * @throws ServiceException
   *   If the request fails.
   * @throws ParseException 
   *   If the response cannot be parsed.
   */
  public Collection<SmartcardProfile> listSmartcardProfiles ()
  throws ServiceException, ParseException {
    // The URL carries no user parameter, so the only caller-specific data in this request is the
    // bearer token header, when one is set.
    String url= baseUrl+ "/rest/v1/SmartcardProfile/ActiveAssignedToUserOnly";
    Map<String, String> requestHeaders= new HashMap<String, String>();
    requestHeaders.put("Accept", "application/json");
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "GET", requestHeaders, null, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI smartcard profile list request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject listJson= parseResponse(httpResponse);
    // The response is an object whose values are profile objects; the keys are only iterated, and
    // each profile's ID is read from its own inner id field.
    Set<String> profileIds= listJson.keySet();
    // The result follows the iteration order of the key set, which is not sorted here.
    List<SmartcardProfile> result= new ArrayList<SmartcardProfile>(profileIds.size());
    for (String id: profileIds) {
      JsonObject smartcardProfileJson;
      try {
        // A value that is not a JSON object raises JsonException, reported as ParseException with
        // error offset 1 after the whole list is logged.
        smartcardProfileJson= listJson.getJsonObject(id);
      } catch (JsonException jsonEx) {
        Log.error("SecPKI's smartcard profile list JSON response: "+ listJson);
        Log.logException(jsonEx);
        throw new ParseException("SecPKI's smartcard profile list JSON response contains an unsupported JSON"+
                                 " Object type "+ jsonEx.getMessage(), 1);
      }
      // The full list object is passed along only so that a parse error can log the entire
      // response.
      result.add(toSmartcardProfile(smartcardProfileJson, listJson));
    }
    return result;
  }


  /**
   * Maps one profile object onto a SmartcardProfile. The text fields tokenlabel,
   * defaultsecoficrpin and profilename may come back null, but id and userpinlen must be integer
   * strings: Long.valueOf throws NumberFormatException for null, so a missing id fails as well.
   * For example, id "42" and userpinlen "6" become 42L and 6L, while id "x1" throws
   * ParseException. Also used for the nested profile in getSmartcardForRenewal.
   */
  private static SmartcardProfile toSmartcardProfile (JsonObject smartcardProfileJson, JsonObject listJson)
  throws ParseException {
    String tokenLabel= smartcardProfileJson.getString("tokenlabel");
    String defaultSecoficrPin= smartcardProfileJson.getString("defaultsecoficrpin");
    String profileName= smartcardProfileJson.getString("profilename");
    
    String idStr= smartcardProfileJson.getString("id");
    Long id;
    try {
      id= Long.valueOf(idStr);
    } catch (Exception e) {
      Log.error("SecPKI's smartcard profile list JSON response: "+ listJson);
      Log.logException(e);
      throw new ParseException("SecPKI's smartcard profile list JSON response contains the smartcard profile ID '"+
                               idStr+ "' which is no integer: "+ e.getMessage(), 1);
    }

    String userPinLenStr= smartcardProfileJson.getString("userpinlen");
    Long userPinLen;
    try {
      userPinLen= Long.valueOf(userPinLenStr);
    } catch (Exception e) {
      Log.error("SecPKI's smartcard profile list JSON response: "+ listJson);
      Log.logException(e);
      throw new ParseException("SecPKI's smartcard profile list JSON response contains the smartcard profile"+
                               " user PIN length '"+ userPinLenStr+ "' which is no integer: "+ e.getMessage(),
                               1);
    }

    String genRandomUserPinStr= smartcardProfileJson.getString("genrandomuserpin");
    // A missing flag counts as false. Boolean.valueOf is true only for "true", ignoring case, so
    // "yes" or "1" also give false.
    Boolean genRandomUserPin= (null == genRandomUserPinStr) ? false : Boolean.valueOf(genRandomUserPinStr);

    SmartcardProfile smartcardProfile= new SmartcardProfile();
    smartcardProfile.setId(id);
    smartcardProfile.setUserPinLen(userPinLen);
    smartcardProfile.setTokenLabel(tokenLabel);
    smartcardProfile.setProfileName(profileName);
    smartcardProfile.setDefaultSecOfficerPin(defaultSecoficrPin);
    smartcardProfile.setGenRandomUserPin(genRandomUserPin);
    return smartcardProfile;
  }


  /**
   * @param smartcardProfileId
   *   Smart card profile ID whose certificate profiles are to return.
   * @return
   *   The smartcard certificate profiles that are assigned to the given smart card profile.
   * @throws ServiceException
   *   If the request fails.
   * @throws ParseException 
   *   If the response cannot be parsed.
   */
  public Collection<SmartCrdCertProf> listSmartcardCertProfiles (long smartcardProfileId)
  throws ServiceException, ParseException {
    // The profile ID is appended as a decimal path segment; for example, ID 7 gives
    // .../rest/v1/SmartcardProfile/7.
    String url= baseUrl + "/rest/v1/SmartcardProfile/"+ smartcardProfileId;
    Map<String, String> requestHeaders= new HashMap<String, String>();
    requestHeaders.put("Accept", "application/json");
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "GET", requestHeaders, null, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI smartcard profile details request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject detailsJson= parseResponse(httpResponse);
    Map<SmartCrdCertProf, CertProfile> certProfs= parseSmartcardCertProfiles(detailsJson, smartcardProfileId);
    // Returns only the SmartCrdCertProf keys. Each CertProfile value was still parsed and checked,
    // so an invalid certprofiledetails makes this call fail even though the value is then dropped.
    return certProfs.keySet();
  }


  /**
   * Reads the sccertprofiles object, whose values each describe one certificate slot with its
   * labels, certificate profile ID and nested certprofiledetails. Each slot becomes a
   * SmartCrdCertProf, paired in the map with its parsed CertProfile. Used by
   * listSmartcardCertProfiles on a fetched profile and by getSmartcardForRenewal on the profile
   * nested in the renewal response. The smartcardProfileId is used only in log and error messages.
   */
  private static Map<SmartCrdCertProf, CertProfile> parseSmartcardCertProfiles (JsonObject jsonObject, long smartcardProfileId)
  throws ParseException {
    JsonObject smartcardCertProfilesJson;
    try {
      smartcardCertProfilesJson= jsonObject.getJsonObject("sccertprofiles");
    } catch (JsonException jsonEx) {
      Log.error("SecPKI's smartcard profile details '"+ smartcardProfileId+ "' JSON response: "+ jsonObject);
      Log.logException(jsonEx);
      throw new ParseException("SecPKI's smartcard profile details '"+ smartcardProfileId+
                               "' JSON response contains an unsupported JSON Object type "+ jsonEx.getMessage(), 1);
    }
    // A null result is rejected here with the whole object in the message; an empty sccertprofiles
    // object passes and yields an empty map.
    if (null == smartcardCertProfilesJson)
      throw new ParseException("Missing sccertprofiles in SecPKI's smartcard profile details '"+
                               smartcardProfileId+ "' JSON response: "+ jsonObject, 1);

    Set<String> smartcardCertProfileIds= smartcardCertProfilesJson.keySet();
    Map<SmartCrdCertProf, CertProfile> result= new HashMap<>(smartcardCertProfileIds.size());
    for (String smartcardCertProfileId: smartcardCertProfileIds) {
      JsonObject smartcardCertProfileJson;
      try {
        smartcardCertProfileJson= smartcardCertProfilesJson.getJsonObject(smartcardCertProfileId);
      } catch (JsonException jsonEx) {
        Log.error("SecPKI's smartcard profile details '"+ smartcardProfileId+ "' JSON response: "+ jsonObject);
        Log.logException(jsonEx);
        throw new ParseException("SecPKI's smartcard profile details '"+ smartcardProfileId+
                                 "' JSON response contains an unsupported JSON Object type in sccertprofiles"+
                                 " "+ jsonEx.getMessage(), 1);
      }

      // The two labels may be null; of this slot's fields, only certprofileid must be an integer
      // string.
      String certLabel= smartcardCertProfileJson.getString("certlabel");
      String keyLabel= smartcardCertProfileJson.getString("keylabel");
      
      String certProfileIdStr= smartcardCertProfileJson.getString("certprofileid");
      Long certProfileId;
      try {
        // Long.valueOf also throws for a null string, so a slot without certprofileid fails here
        // too.
        certProfileId= Long.valueOf(certProfileIdStr);
      } catch (Exception e) {
        Log.error("SecPKI's smartcard profile details '"+ smartcardProfileId+ "' JSON response: "+ jsonObject);
        Log.logException(e);
        throw new ParseException("SecPKI's smartcard profile details '"+ smartcardProfileId+
                                 "' JSON response contains the certificate profile ID '"+
                                 certProfileIdStr+ "' in sccertprofiles which is no integer: "+ e.getMessage(),
                                 1);
      }

      SmartCrdCertProf smartcardCertProfile= new SmartCrdCertProf();
      smartcardCertProfile.setCertLabel(certLabel);
      smartcardCertProfile.setKeyLabel(keyLabel);
      smartcardCertProfile.setCertProfileId(certProfileId);

      JsonObject certProfileJson;
      try {
        certProfileJson= smartcardCertProfileJson.getJsonObject("certprofiledetails");
      } catch (JsonException jsonEx) {
        Log.error("SecPKI's smartcard profile details '"+ smartcardProfileId+ "' JSON response: "+ jsonObject);
        Log.logException(jsonEx);
        throw new ParseException("SecPKI's smartcard profile details '"+ smartcardProfileId+
                                 "' JSON response contains an unsupported JSON Object type in"+
                                 " certprofiledetails "+ jsonEx.getMessage(), 1);
      }
      // The slot's certprofileid becomes the CertProfile's ID, because parseCertProfile reads no
      // id field from the details object.
      CertProfile certProfile= parseCertProfile(certProfileJson, certProfileId);
      result.put(smartcardCertProfile, certProfile);
    }
    return result;
  }


  /**
   * @param certProfileId
   *   The certificate profile ID whose certificate profile is to return.
   * @return
   *   The certificate profile.
   * @throws ServiceException
   *   If the request fails.
   * @throws ParseException 
   *   If the response cannot be parsed.
   */
  public CertProfile getCertProfile (long certProfileId)
  throws ServiceException, ParseException {
    // Same request flow as listSmartcardCertProfiles, but here the whole response body is the
    // certificate profile details object.
    String url= baseUrl+ "/rest/v1/CertProfile/"+ certProfileId;
    Map<String, String> requestHeaders= new HashMap<String, String>();
    requestHeaders.put("Accept", "application/json");
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "GET", requestHeaders, null, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI certificate profile details request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject detailsJson= parseResponse(httpResponse);
    // The ID set on the result is the one requested, not a value read from the response.
    return parseCertProfile(detailsJson, certProfileId);
  }


  /**
   * Requires exactly one of rsakeybits and ecccurveoid. For example, rsakeybits "2048" with no
   * curve OID passes, while both present or both absent throw ParseException with offset 0. After
   * that it copies each name field's pair: the *val string is stored as is and the *sel value is
   * converted through getOptionalLong, so a non-integer selector also aborts the parse.
   */
  private static CertProfile parseCertProfile (JsonObject certProfileDetailsJson, long certProfileId)
  throws ParseException {
    CertProfile certProfile= new CertProfile();

    Long keyLenRsa= getOptionalLong(certProfileDetailsJson, "rsakeybits");
    String curveOid= certProfileDetailsJson.getString("ecccurveoid");
    if ((null == keyLenRsa) && (null == curveOid))
        throw new ParseException("A certificate profile must contain either the number of RSA key bits"+
                                 " or the ECC curve OID.", 0);
    if ((null != keyLenRsa) && (null != curveOid))
        throw new ParseException("A certificate profile must contain either the number of RSA key bits"+
                                 " or the ECC curve OID, not both of them.", 0);

    // After the checks above, exactly one of these two setters receives null.
    certProfile.setRsaKeyBits(keyLenRsa);
    certProfile.setEccCurveOid(curveOid);

    certProfile.setProfileName(certProfileDetailsJson.getString("profilename"));
    certProfile.setCustomer(certProfileDetailsJson.getString("customer"));
    certProfile.setValidDays(getOptionalLong(certProfileDetailsJson, "validdays"));
    certProfile.setHashAlgId(getOptionalLong(certProfileDetailsJson, "hashalgid"));
    certProfile.setCommonNameVal(certProfileDetailsJson.getString("commonnameval"));
    certProfile.setCommonNameSel(getOptionalLong(certProfileDetailsJson, "commonnamesel"));
    certProfile.setGivenNameVal(certProfileDetailsJson.getString("givennameval"));
    certProfile.setGivenNameSel(getOptionalLong(certProfileDetailsJson, "givennamesel"));
    certProfile.setSurnameVal(certProfileDetailsJson.getString("surnameval"));
    certProfile.setSurnameSel(getOptionalLong(certProfileDetailsJson, "surnamesel"));
    certProfile.setTitleVal(certProfileDetailsJson.getString("titleval"));
    certProfile.setTitleSel(getOptionalLong(certProfileDetailsJson, "titlesel"));
    certProfile.setCountryNameVal(certProfileDetailsJson.getString("countrynameval"));
    certProfile.setCountryNameSel(getOptionalLong(certProfileDetailsJson, "countrynamesel"));
    certProfile.setStateOrProvinceVal(certProfileDetailsJson.getString("stateorprovinceval"));
    certProfile.setStateOrProvinceSel(getOptionalLong(certProfileDetailsJson, "stateorprovincesel"));
    certProfile.setLocalityNameVal(certProfileDetailsJson.getString("localitynameval"));
    certProfile.setLocalityNameSel(getOptionalLong(certProfileDetailsJson, "localitynamesel"));
    certProfile.setStreetAddressVal(certProfileDetailsJson.getString("streetaddressval"));
    certProfile.setStreetAddressSel(getOptionalLong(certProfileDetailsJson, "streetaddresssel"));
    certProfile.setPostalCodeVal(certProfileDetailsJson.getString("postalcodeval"));
    certProfile.setPostalCodeSel(getOptionalLong(certProfileDetailsJson, "postalcodesel"));
    certProfile.setOrgNameVal(certProfileDetailsJson.getString("orgnameval"));
    certProfile.setOrgNameSel(getOptionalLong(certProfileDetailsJson, "orgnamesel"));
    certProfile.setOrgUnitNameVal(certProfileDetailsJson.getString("orgunitnameval"));
    certProfile.setOrgUnitNameSel(getOptionalLong(certProfileDetailsJson, "orgunitnamesel"));
    certProfile.setSanRfc822NameVal(certProfileDetailsJson.getString("sanrfc822nameval"));
    certProfile.setSanRfc822NameSel(getOptionalLong(certProfileDetailsJson, "sanrfc822namesel"));
    certProfile.setSanDnsNamesMax(getOptionalLong(certProfileDetailsJson, "sandnsnamesmax"));
    certProfile.setAllowedDnsDomain(certProfileDetailsJson.getString("alloweddnsdomain"));
    certProfile.setUsrPrinciplNameVal(certProfileDetailsJson.getString("usrprinciplnameval"));
    certProfile.setUsrPrinciplNameSel(getOptionalLong(certProfileDetailsJson, "usrprinciplnamesel"));
    certProfile.setRestrictionVal(certProfileDetailsJson.getString("restrictionval"));
    certProfile.setRestrictionSel(getOptionalLong(certProfileDetailsJson, "restrictionsel"));
    certProfile.setOcspUrlVal(certProfileDetailsJson.getString("ocspurlval"));
    certProfile.setOcspUrlSel(getOptionalLong(certProfileDetailsJson, "ocspurlsel"));
    certProfile.setCrlDistPointVal(certProfileDetailsJson.getString("crldistpointval"));
    certProfile.setCrlDistPointSel(getOptionalLong(certProfileDetailsJson, "crldistpointsel"));
    certProfile.setId(certProfileId);
    return certProfile;
  }


  /**
   * @param username
   *   The LDAP user name of the user whose ID profile is to return.
   * @return
   *   The ID profile.
   * @throws ServiceException
   *   If the request fails.
   * @throws ParseException 
   *   If the response cannot be parsed or contains no ID profile.
   */
  public IdProfile getSecSignIdProfile (String username)
  throws ServiceException, ParseException {
    // The user name is URL-encoded as a query value, and forbidRevokedLdapUser=true is sent on
    // each call of this method.
    String url= baseUrl + "/rest/v1/SmartcardProfile/SecSignId?name="+ StringUtils.urlEncode(username)+
                "&forbidRevokedLdapUser=true";
    Map<String, String> requestHeaders= new HashMap<String, String>();
    requestHeaders.put("Accept", "application/json");
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "GET", requestHeaders, null, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI SecSign ID profile details request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject detailsJson= parseResponse(httpResponse);
    JsonObject idProfileJson;
    try {
      // The response is keyed by the user name exactly as passed, not by its URL-encoded form. Any
      // exception here becomes a ServiceException rather than a ParseException; a null result is
      // handled by parseIdProfile.
      idProfileJson= detailsJson.getJsonObject(username);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("Could not parse '"+ username+ "' in SecPKI SecSign ID profile response '"+
                                 detailsJson+ "': "+ e.getMessage());
    }
    return parseIdProfile(idProfileJson, detailsJson);
  }


  /**
   * A null profile object is reported as ParseException with offset 0, naming the full response.
   * Otherwise it copies the identity fields as strings, leaving absent ones null. useridid is the
   * only field converted to a number, so a non-integer value there is the only field error
   * possible.
   */
  private static IdProfile parseIdProfile (JsonObject idProfileJson, JsonObject fullResponseJson)
  throws ParseException {
    if (idProfileJson == null)
        throw new ParseException("The IdProfile is missing in SecPKI SecSign ID profile response '"+
                                 fullResponseJson, 0);

    IdProfile idProfile= new IdProfile();

    idProfile.setMailSalutation(idProfileJson.getString("mailsalutation"));
    idProfile.setCountry(idProfileJson.getString("country"));
    idProfile.setState(idProfileJson.getString("state"));
    idProfile.setZipCode(idProfileJson.getString("zip"));
    idProfile.setLastName(idProfileJson.getString("lastname"));
    idProfile.setBirthPlace(idProfileJson.getString("birthplace"));
    idProfile.setFirstName(idProfileJson.getString("firstname"));
    idProfile.setCity(idProfileJson.getString("city"));
    idProfile.setTitle(idProfileJson.getString("title"));
    idProfile.setCompanyName(idProfileJson.getString("company"));
    idProfile.setEmailAddress(idProfileJson.getString("email"));
    idProfile.setBirthCountry(idProfileJson.getString("birthcountry"));
    idProfile.setDepartment(idProfileJson.getString("department"));
    idProfile.setMobilPhoneNr(idProfileJson.getString("mobilephonenr"));
    idProfile.setMiddleName(idProfileJson.getString("middlename"));
    idProfile.setAddress1(idProfileJson.getString("address1"));
    idProfile.setAddress2(idProfileJson.getString("address2"));
    idProfile.setUserIdId(getOptionalLong(idProfileJson, "useridid"));
    idProfile.setUserPrincipalName(idProfileJson.getString("upn"));
    idProfile.setAdObjectGUID(idProfileJson.getString("adguid"));
    idProfile.setAdObjectSid(idProfileJson.getString("adsid"));
    return idProfile;
  }


  /**
   * Requests a certificate via a PKCS#10 request.
   * 
   * @param certProfileId
   *   The ID of the certificate profile requested by the client.
   * @param csrPemBase64
   *   A PKCS#10 string having PEM format.
   * @param csrf_token
   *   The CSRF token of SecPKI.
   * @param renewalAuthCode
   *   If non-<code>null</code> it is added as renewal authorization code in the request.
   * @return
   *   The issued end entity certificate.
   * @throws ServiceException 
   *   If the request fails or the response contains no single end entity certificate.
   * @throws ParseException
   *   If the response cannot be parsed or SecPKI returns an error code.
   */
  public CertificateParser requestCertificate (Long certProfileId, String csrPemBase64, String csrf_token,
                                               String renewalAuthCode)
  throws ServiceException, ParseException {
    // generate the input data JSON object
    Map<String, Object> inputData= new HashMap<String, Object>();
    // The renewal code key is put only when a code is given, so otherwise it is absent from the
    // JSON rather than present with a null value.
    if (null != renewalAuthCode)
        inputData.put("renewalAuthCode", renewalAuthCode);
    inputData.put("cert_profile", certProfileId);
    inputData.put("csr_pem", csrPemBase64);
    // These two boolean fields have the same fixed values on every call of this method.
    inputData.put("insert_softsignunit_into_database", false);
    inputData.put("cert_is_for_smartcard", true);
    String jsonString= JsonUtil.toJson(inputData);
    // The body is sent as UTF-8 bytes, matching the application/json content type passed with it.
    byte[] postDataBin= jsonString.getBytes(StandardCharsets.UTF_8);

    // create and send the secpki request
    String url= baseUrl + "/rest/v1/SoftKey";
    Map<String, String> requestHeaders= new HashMap<>();
    requestHeaders.put("Accept", "application/json");
    // The POST methods also send the caller's CSRF token in x-csrf-token; the GET requests in this
    // class do not.
    requestHeaders.put("x-csrf-token", csrf_token);
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "POST", requestHeaders, postDataBin, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI request certificate request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject jsonResponse= parseResponse(httpResponse);
    
    // extract and parse p7b certificate chain
    String p7bFilePemB64= jsonResponse.getString("p7bfile");
    // A response without an error code but also without p7bfile is reported as ServiceException,
    // not ParseException.
    if (null == p7bFilePemB64)
        throw new ServiceException("SecPKI request certificate request at '"+ url+
                                   "' did not return a certificate in p7b format.");

    HttpResponse chunks[];
    try {
      // The p7bfile value is decoded from Base64 into a string, and that string is then split into
      // PEM chunks; a decoding ParseException becomes a ServiceException.
      String p7bFileDerB64= Base64Codec.decodeToString(p7bFilePemB64);
      chunks= Base64Util.decodePem(p7bFileDerB64);
    } catch (ParseException e) {
      Log.logException(e);
      throw new ServiceException("Could not PEM decode the p7b certificate received from '"+ url+ "': "+
                                 e.getMessage());
    }
    // Only a null result is checked. The body of the first chunk is taken as the DER-encoded p7b,
    // and any further chunks are ignored.
    if (null == chunks)
        throw new ServiceException("No p7b certificate found in the PEM decoded data from '"+ url+ "'.");
    byte[] p7bDer= chunks[0].getBody();

    P7bCertificates p7bCertificates;
    try {
      p7bCertificates= new P7bCertificates(p7bDer);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("Could not parse the PEM decoded p7b certificate received from '"+ url+ "': "+
                                 e.getMessage());
    }

    // extract the end entity certificate from the chain
    Set<DistinguishedName> allIssuerDns= new HashSet<>();
    CertificateParser certParsers[];
    // First pass: collect the issuer DN of every certificate in the p7b.
    certParsers= p7bCertificates.getCertificates(0);
    for (CertificateParser certParser: certParsers)
      allIssuerDns.add(certParser.getIssuerDn());

    List<CertificateParser> endEntities= new ArrayList<>();
    // Second pass: keep each certificate whose subject DN is no certificate's issuer, that is, the
    // leaves. For a chain root, intermediate, user, the issuers are {root, intermediate}. The
    // self-issued root and the intermediate are both in that set, so only user remains.
    certParsers= p7bCertificates.getCertificates(0);
    for (CertificateParser certParser: certParsers)
      if (! allIssuerDns.contains(certParser.getSubjectDn()))
        endEntities.add(certParser);

    // Zero leaves and several leaves both fail, so a p7b holding two unrelated end entity
    // certificates is rejected.
    if (endEntities.size() != 1)
        throw new ServiceException("Received end entity certificates from '"+ url+ "' instead of 1.");
    return endEntities.get(0);
  }


  /**
   * Registers the smartcard at SecPKI.
   * 
   * @param smartcard
   *   The smartcard.
   * @param smartcardUsrName
   *   Optional smartcard user name may be <code>null</code>.
   * @param smartcardUsrPin
   *   Optional smartcard user PIN (<code>smartcarduserpin</code>) may be <code>null</code>.
   * @param certRequests
   *   The certificate requests to be sent to SecPKI.
   * @param csrfToken
   *   The CSRF-token.
   * @param renewalAuthCode
   *   If non-<code>null</code> it is added as renewal authorization code in the request.
   * @return
   *   The letter that includes the PIN which SecPKI returned.
   * @throws ParseException 
   *   If the response cannot be parsed or SecPKI returns an error code.
   * @throws ServiceException
   *   If the request fails.
   */
  public String registerSmartcard (Smartcard smartcard, String smartcardUsrName, String smartcardUsrPin,
                                   List<CertRequest> certRequests, String csrfToken, String renewalAuthCode)
  throws ServiceException, ParseException {
    // generate the input data JSON object
    Map<String, Object> inputData= new HashMap<String, Object>();
    if (null != renewalAuthCode)
        inputData.put("renewalAuthCode", renewalAuthCode);
    // Unlike the optional user name and PIN below, these card keys are put on every call, even
    // when a getter returns null.
    inputData.put("scserialnumber", smartcard.getSerialNumber());
    inputData.put("scmanufacturer", smartcard.getManufacturer());
    inputData.put("scmodel", smartcard.getModel());
    inputData.put("schardwareversion", smartcard.getHardwareVersion());
    inputData.put("scfirmwareversion", smartcard.getFirmwareVersion());
    inputData.put("scminpinlen", smartcard.getMinPinLen());
    inputData.put("scmaxpinlen", smartcard.getMaxPinLen());
    inputData.put("securityofficerpin", smartcard.getSecurityOfficerPin());
    inputData.put("smartcardprofileid", smartcard.getSmartcardProfileId());
    if (null != smartcardUsrName)
        inputData.put("smartcardusername", smartcardUsrName);
    if (null != smartcardUsrPin)
        inputData.put("smartcarduserpin", smartcardUsrPin);
    // Certificates are numbered from 0 in list order: the first request gives cert-0 and
    // certprofileid-0, the second gives cert-1 and certprofileid-1. Each certificate's encoded
    // bytes are Base64 encoded. An empty list adds no certificate keys at all.
    int certIdx= 0;
    for (CertRequest certRequest: certRequests) {
      inputData.put("cert-"+ certIdx, Base64Codec.encode(certRequest.getCertificate().getEncoded()));
      inputData.put("certprofileid-"+ certIdx, certRequest.getCertProfileId());
      certIdx++;
    }
    String jsonString= JsonUtil.toJson(inputData);
    byte[] postDataBin= jsonString.getBytes(StandardCharsets.UTF_8);

    // send the secpki request
    String url= baseUrl + "/rest/v2/Smartcard";
    Map<String, String> requestHeaders= new HashMap<>();
    requestHeaders.put("Accept", "application/json");
    requestHeaders.put("x-csrf-token", csrfToken);
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "POST", requestHeaders, postDataBin, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI register smartcard request at '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject jsonResponse= parseResponse(httpResponse);
    // The pin letter is returned without a null check, so the caller has to handle a response that
    // lacks pinletter.
    return jsonResponse.getString("pinletter");
  }


  /**
   * Retrieves and returns all information of a smartcard.<br>
   * 
   * @param smartcardSerialNumberStr
   *   The smartcard serial number (string version).
   * @param smartcardSerialNumberBase64
   *   The smartcard serial number (binary version).
   * 
   * @return
   *   The received smartcard information or <code>null</code> if SecPKI knows no such smartcard.
   * @throws ServiceException
   *   When the request fails or SecPKI returns more than one match.
   * @throws ParseException 
   *   If the response cannot be parsed.
   */
  public Smartcard getSmartcard (String smartcardSerialNumberStr, String smartcardSerialNumberBase64)
  throws ServiceException, ParseException {
    // The serial number string goes into the path as given, without URL encoding. The second
    // argument is Base64 encoded by Base64Codec.encode and then URL-encoded as the scSerNumB64
    // query value.
    String url= baseUrl+ "/rest/v2/Smartcard/"+ smartcardSerialNumberStr+
                "?scSerNumB64="+ StringUtils.urlEncode(Base64Codec.encode(smartcardSerialNumberBase64));
    Map<String, String> requestHeaders= new HashMap<String, String>();
    requestHeaders.put("Accept", "application/json");
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "GET", requestHeaders, null, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI smartcard details request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject smartcardJson= parseResponse(httpResponse);

    Set<String> contentKeys= smartcardJson.keySet();
    // An empty object means SecPKI knows no such card, so the method returns null instead of
    // throwing.
    if (contentKeys.isEmpty()) {
      Log.info("No such smartcard found in SecPKI's database.");
      return null;
    }
    // A request for one serial number that gives back two or more keys is rejected as non-unique.
    if (contentKeys.size() != 1)
        throw new ServiceException("SecPKI smartcard details request '"+ url+ "' has returned "+
                                   contentKeys.size()+" matches but our request was supposed to be unique.");
    // The sole key is used as found; it is not compared with the requested serial number.
    String smartcardSerNumberKey= contentKeys.iterator().next();

    JsonObject smartcardDetailsJson;
    try {
      smartcardDetailsJson= smartcardJson.getJsonObject(smartcardSerNumberKey);
    } catch (JsonException jsonEx) {
      Log.error("SecPKI's smartcard details '"+ smartcardSerNumberKey+ "' JSON response: "+ smartcardJson);
      Log.logException(jsonEx);
      throw new ParseException("SecPKI's smartcard profile details '"+ smartcardSerNumberKey+
                               "' JSON response contains an unsupported JSON Object type "+ jsonEx.getMessage(), 1);
    }
    return parseSmartcard(smartcardDetailsJson);
  }


  /**
   * Used both for the inner object in getSmartcard and for the top-level object of the renewal
   * response. Text fields are copied as is and numeric ones go through getOptionalLong.
   * datecreated is read as milliseconds since the epoch, so "0" gives the epoch start, and an
   * absent value leaves the date unset.
   */
  private static Smartcard parseSmartcard (JsonObject smartcardDetailsJson)
  throws ParseException {
    Smartcard smartcard= new Smartcard();

    smartcard.setSerialNumber(smartcardDetailsJson.getString("scserialnumber"));
    smartcard.setManufacturer(smartcardDetailsJson.getString("scmanufacturer"));
    smartcard.setModel(smartcardDetailsJson.getString("scmodel"));
    smartcard.setHardwareVersion(smartcardDetailsJson.getString("schardwareversion"));
    smartcard.setFirmwareVersion(smartcardDetailsJson.getString("scfirmwareversion"));
    smartcard.setMinPinLen(getOptionalLong(smartcardDetailsJson, "scminpinlen"));
    smartcard.setMaxPinLen(getOptionalLong(smartcardDetailsJson, "scmaxpinlen"));
    smartcard.setSecurityOfficerPin(smartcardDetailsJson.getString("securityofficerpin"));
    smartcard.setSmartcardProfileId(getOptionalLong(smartcardDetailsJson, "smartcardprofileid"));
    smartcard.setUserIdId(getOptionalLong(smartcardDetailsJson, "useridid"));
    Long dateCreatedMsecs= getOptionalLong(smartcardDetailsJson, "datecreated");
    if (null != dateCreatedMsecs)
        smartcard.setDateCreated(new Date(dateCreatedMsecs));

    return smartcard;
  }


  /**
   * @param renewalAuthCode
   *   As the name implies.
   * @return
   *   The additional data for a smartcard renewal.
   * @throws ServiceException
   *   If the request fails.
   * @throws ParseException 
   *   If the response cannot be parsed.
   */
  public SmartcardRenewalData getSmartcardForRenewal (String renewalAuthCode)
  throws ServiceException, ParseException {
    // Unlike getSmartcard, the renewal code in the query selects the card, and the response is one
    // flat object rather than an object keyed by serial number.
    String url= baseUrl+ "/rest/v2/Smartcard/?renewalAuthCode="+ StringUtils.urlEncode(renewalAuthCode);
    Map<String, String> requestHeaders= new HashMap<String, String>();
    requestHeaders.put("Accept", "application/json");
    HttpResponse httpResponse;
    try {
      httpResponse= sendRequest(url, "GET", requestHeaders, null, "application/json", false);
    } catch (Exception e) {
      Log.logException(e);
      throw new ServiceException("SecPKI smartcard details for renewal request '"+ url+ "' failed: "+ e.getMessage());
    }
    JsonObject smartcardDetailsJson= parseResponse(httpResponse);

    // The same top-level object feeds three parsers: parseSmartcard reads the card fields, and the
    // nested smartcardsecsigniddetails and smartcardprofiledetails objects give the ID profile and
    // the smartcard profile.
    Smartcard smartcardToRenew= parseSmartcard(smartcardDetailsJson); // the smartcard to renew
    // Kept separate from the parsed card; it is not compared with the card's own scserialnumber.
    String smartcardToRenewSerNum= smartcardDetailsJson.getString("scSerNumToRenew");

    JsonObject idProfileJson;
    IdProfile idProfile;
    try {
      idProfileJson= smartcardDetailsJson.getJsonObject("smartcardsecsigniddetails");
      // parseIdProfile throws ParseException when the nested object is null, and that passes
      // straight through because this catch handles only JsonException.
      idProfile= parseIdProfile(idProfileJson, smartcardDetailsJson);
    } catch (JsonException jsonEx) {
      Log.error("SecPKI's smartcard details (IdProfile) for renewal JSON response: "+ smartcardDetailsJson);
      Log.logException(jsonEx);
      throw new ParseException("SecPKI's smartcard profile details JSON response contains an"+
                               " unsupported JSON Object type for smartcardsecsigniddetails: "+
                               jsonEx.getMessage(), 1);
    }

    JsonObject smartcardProfileJson;
    SmartcardProfile smartcardProfile;
    try {
      smartcardProfileJson= smartcardDetailsJson.getJsonObject("smartcardprofiledetails");
      // The full renewal response is passed so that a parse error logs all of it.
      smartcardProfile= toSmartcardProfile(smartcardProfileJson, smartcardDetailsJson);
    } catch (JsonException jsonEx) {
      Log.error("SecPKI's smartcard details (SmartcardProfile) for renewal JSON response: "+ smartcardDetailsJson);
      Log.logException(jsonEx);
      throw new ParseException("SecPKI's smartcard profile details JSON response contains an"+
                               " unsupported JSON Object type for smartcardprofiledetails: "+
                               jsonEx.getMessage(), 1);
    }

    // The certificate slots sit inside the smartcard profile object, so that same JSON is read
    // again for sccertprofiles. The profile has to be parsed first, because its ID is used in the
    // error messages.
    Map<SmartCrdCertProf, CertProfile> smartcardCertProfiles=
      parseSmartcardCertProfiles(smartcardProfileJson, smartcardProfile.getId());

    return new SmartcardRenewalData(smartcardToRenewSerNum, smartcardToRenew, idProfile, smartcardProfile,
                                    smartcardCertProfiles);
  }


  /**
   * Reads a number that SecPKI sends as a string. An absent value gives null, "30" gives 30L, and
   * "30.5" or "abc" logs the whole object and throws ParseException with offset 1.
   */
  private static Long getOptionalLong (JsonObject jsonObject, String fieldName)
  throws ParseException {
    String numberStr= jsonObject.getString(fieldName);
    if (null == numberStr) return null;
    try {
      return Long.valueOf(numberStr);
    } catch (Exception e) {
      Log.error("SecPKI's JSON response: "+ jsonObject);
      Log.logException(e);
      throw new ParseException("SecPKI's JSON response contains the '"+ fieldName+
                               "' having the value '"+ numberStr+ "' which is no integer: "+ e.getMessage(),
                               1);
    }
  }


  private static JsonObject parseResponse (HttpResponse httpResponse)
  throws ParseException {
    String responseEncoding;
    String secpkiJsonStr;
    JsonObject secpkiJson;

    // Uses UTF-8 when the response names no charset. An unknown charset name makes the String
    // constructor throw, which is reported as ParseException.
    responseEncoding= httpResponse.getCharset();
    try {
      secpkiJsonStr= new String(httpResponse.getBody(), responseEncoding == null ? "UTF-8" : responseEncoding);
    } catch (Exception e) {
      Log.logException(e);
      throw new ParseException("SecPKI's JSON response cannot be converted into a String: "+ e.getMessage(), 0);
    }

    try {
      // A body that is not a JSON object, such as a top-level array, fails here and is logged in
      // full.
      secpkiJson= JsonParser.parse(secpkiJsonStr);
    } catch (Exception e) {
      Log.error("SecPKI's unparseable JSON response: "+ secpkiJsonStr);
      Log.logException(e);
      throw new ParseException("SecPKI's JSON response contains an unsupported JSON object type "+
                               e.getMessage(), 1);
    }
    // The HTTP status is not read in this method; failure is detected only through these fields.
    // Either one alone marks the request as failed, so a successful payload must contain neither
    // errorcode nor errormsg.
    String errorCode= secpkiJson.getString("errorcode");
    String errorMsg= secpkiJson.getString("errormsg");
    if ((null != errorCode) || (null != errorMsg))
      throw new ParseException("SecPKI request failed with code "+ errorCode+
                               " and message '"+ errorMsg+ "'.", 0);

    return secpkiJson;
  }

} // of class
