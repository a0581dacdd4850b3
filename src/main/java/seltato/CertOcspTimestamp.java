/*
 * Creates timestamp tokens for certificates or OCSP responses held in the certificate and OCSP
 * response registry. Only POST or PUT do work; GET and DELETE are refused. handlePostOrPut checks
 * the permission and gets the certificate IDs, either from a query when the first path parameter
 * is "all" or from that parameter's array. It reads the options once and calls createTimestamp for
 * each ID in turn. createTimestamp loads exactly one registry row, picks its certificate or OCSP
 * bytes, generates a token with the requested hash algorithm, and saves it back through the DAO.
 * The response holds only the count of generated timestamps.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.dave.bo.CertOcspResp;

public class CertOcspTimestamp
  extends AbstractCertHandler {

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    // Only request types in ROLES_34 reach the handlers below.
    return ROLES_34;
  }

  @Override
  protected void handleGet(
    final RequestContext requestContext,
    final Connection dbConn)
    throws RestException {
    throw methodNotAllowedException();
  }


  @Override
  protected void handlePostOrPut(
      final RequestContext requestContext,
      final Connection dbConn)
    throws RestException {
    // If the user is not allowed to add a timestamp:
    if (!this.session.hasPermission("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp",
        requestContext, dbConn)) {
      throw new RestException("User '" + this.session.getUserLabel()
          + "' is not allowed to create a timestamp in the certificate and OCSP response registry.",
          HttpServletResponse.SC_FORBIDDEN);
    }
    // A false result from isDataProcessRightsChecked ends the request with 400 before any ID is
    // resolved.
    if (!isDataProcessRightsChecked()) {
      throw new RestException("Wrong number of parameter in url for this request.",
          HttpServletResponse.SC_BAD_REQUEST);
    }
    // Supported cases are to timestamp the OCSP response or the certificate itself.
    // - If the object to timstamp is "OcspResp":
    //   We return an error if no OCSP response is stored for the specified certificate.
    // - If the object to timstamp is "Certificate":
    //   We return an error if no certificate is stored
    //   in the registry table of certificates and OCSP responses.
    String[] certIds;
    // "all" is matched without regard to case, so "ALL" also selects the query path.
    if (getPathParam(0).equalsIgnoreCase("all"))
    {
      RequestParams requestParams = getRequestParams();
      try
      {
        // Any failure while building the list, including in the query parameters, is reported as
        // 400 and not as a server error.
        certIds = findMatchingCertIds(requestParams, dbConn);
      }
      catch (Exception e) {
        Log.error(e);
        throw new RestException("Could not build the list of certificates and OCSP responses matching the specified query to create or fetch OCSP responses in the HTTP request '" + requestParams.getUrl() + "': " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
      }
    }
    else {
      certIds = getPathParamArray(0);
    }
    // Fetched again here because the "all" branch's variable is scoped to that block.
    RequestParams requestParams = getRequestParams();
    String objectToTimestamp = getParameter("obj_to_timestamp");
    String hashAlgorithmName = getParameter("hash_alg");
    // The PKCS#12 upload is optional; without it, null key bytes are passed on to the generator
    // together with the password.
    HttpResponse softKeyPkcs12File = requestParams.getFile("softkeypkcs12");
    byte[] softKeyPkcs12
      = (null == softKeyPkcs12File)
      ? null
      : softKeyPkcs12File.getBytes();
      String softKeyPwd
      = requestParams.getString("softkeypwd");
      int numberOfTimestampsGenerated = 0;
      // IDs are processed in order and the loop stops at the first exception. IDs before it have
      // already had saveTimestamp called, but no count is returned.
      for (String certId : certIds) {
        createTimestamp(certId, objectToTimestamp, hashAlgorithmName, softKeyPkcs12, softKeyPwd, dbConn);
        numberOfTimestampsGenerated++;
      }
      // Return the number of generated timestamps:
      data = new HashMap<String, Object>();
      // Stored as a Long, so three IDs give 3L in the response.
      data.put("numberOfTimestampsGenerated", Long.valueOf((long) numberOfTimestampsGenerated));
  }

  @Override
  protected void handleDelete(
      final RequestContext requestContext,
      final Connection dbConn)
      throws RestException {
    throw methodNotAllowedException();
  }

  private final void createTimestamp(
      final String certId,
      final String objectToTimestamp,
      final String hashAlgorithmName,
      final byte[] softKeyPkcs12,
      final String softKeyPwd,
      final Connection dbConn)
    throws RestException {
    // Get the request context:
    RequestContext requestContext = RequestContext.getCurrent();
    // Some small tests whether the user request is reasonable:
    if (null == objectToTimestamp) {
     throw new RestException("Not specified which object shall be timestamped.",
         HttpServletResponse.SC_BAD_REQUEST);
    }
    if (null == hashAlgorithmName) {
      throw new RestException("No hash algorithm name for the timestamp to generate specified.",
          HttpServletResponse.SC_BAD_REQUEST);
    }
    // Load the certificate or OCSP response from the server:
    CertOcspResponseDao certOcspResponseDao
      = new CertOcspResponseDao(requestContext,
          getDaoSettings());
    CertOcspResp certOcspResp;
    try
    {
      // A certificate ID that cannot be split into serial number and issuer ID is a client error
      // (400).
      certOcspResp = parseCertId(certId);
    }
    catch (ServiceException e) {
      throw new RestException("Could not split the specified certificate ID into serial number and issuer ID to generate a timestamp: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
    }
    List<CertOcspResp> certOcspResps = null;
    try {
      certOcspResps
        = certOcspResponseDao.findCertOcspResp(certOcspResp, dbConn);
    }
    catch (Exception e) {
      Log.error(e);
      throw new RestException("The entry '" + certId + "' in the table CertOcspResp cannot be retrieved to create a timestamp: " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
    }
    int resultCount = certOcspResps.size();
    // Zero rows (unknown certificate) and duplicate rows both end here as 500, so a later get(0)
    // is only reached with exactly one row.
    if (1 != resultCount) {
      throw new RestException("The query for the entry '" + certId + "' in the table CertOcspResp to create a timestamp has found "
          + resultCount
          + " rows instead of one.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    certOcspResp = certOcspResps.get(0);
    byte[] objectToTimestampArray;
    boolean isCertificate;
    // The object name is matched without regard to case. isCertificate records which of the two
    // objects was timestamped and is passed to saveTimestamp.
    if ("OcspResp".equalsIgnoreCase(objectToTimestamp)) {
      isCertificate = false;
      objectToTimestampArray = certOcspResp.getOcspResp();
    }
    else if ("Certificate".equalsIgnoreCase(objectToTimestamp)) {
    	isCertificate = true;
      objectToTimestampArray = certOcspResp.getCertificate();
    }
    else {
      throw new RestException("The object to timestamp must either be 'OcspResp' or 'Certificate', not '" + objectToTimestamp + "'.",
          HttpServletResponse.SC_BAD_REQUEST);
    }
    // This covers a row that exists but has no stored OCSP response or certificate for the chosen
    // object, for example "OcspResp" before any OCSP response was fetched.
    if (null == objectToTimestampArray) {
      throw new RestException("The object to timestamp (" + objectToTimestamp + ") is null in the entry '" + certId + "' in the table CertOcspResp.",
          HttpServletResponse.SC_BAD_REQUEST);
    }
    // Parse the requested hash algorithm:
    HashAlgorithm hashAlgorithm;
    // Any lookup failure is reported as an unknown algorithm with 400; the cause is not logged.
    try {
      hashAlgorithm
        = CertificateVerifierFactory.getHashAlgorithm(hashAlgorithmName);
    }
    catch (Exception e) {
      throw new RestException("Unknown hash algorithm \"" + hashAlgorithmName + "\" for the timestamp to generate specified.", HttpServletResponse.SC_BAD_REQUEST);
    }
    // Generate the timestamp:
    TimestampResult timestampResult;
    try
    {
      // Generator failures are logged and mapped to 400. Nothing is saved for this ID, and later
      // IDs are not processed. On success the token, time, serial, algorithm ID and TSA
      // certificate are written to the row matched by serial number and issuer ID.
      timestampResult = TimestampGenerator.generate(objectToTimestampArray,
          hashAlgorithm,
          softKeyPkcs12, softKeyPwd,
          dbConn);
    }
    catch (Exception e) {
      Log.error(e);
      throw new RestException("Could not generate a timestamp: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
    }
    // Update the certificate or OCSP response in the server:
    certOcspResponseDao.saveTimestamp(
        timestampResult.getTimestampToken(),
        timestampResult.getTimestampTime(),
        timestampResult.getTimestampSerial(),
        hashAlgorithm.getAlgorithmId(),
        timestampResult.getTsaCertificate(),
        certOcspResp.getSerialNumber(),
        certOcspResp.getIssuerId(),
        isCertificate,
        dbConn);
  }

  @Override
  public StringBuilder getIndexPage() {
    // The handler serves data only, so an empty page is returned.
    return new StringBuilder(); // No HTML page
  }

}
