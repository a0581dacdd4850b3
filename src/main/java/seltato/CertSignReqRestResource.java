/*
 * Serves REST calls for pending certificate signing requests (CSRs). A GET returns either a list
 * of the requests whose certificate profiles the session user may handle, or one request's details
 * along with a trial run that collects the reasons the PKI service would reject it. A POST or PUT
 * either saves a new submitter e-mail, issues a certificate from the stored CSR, or rejects the
 * request with a reason. Issuing and rejecting both load the request, may e-mail the submitter
 * using the registration authority's template group, and delete the request row. Issuing also
 * stores the soft key. Handlers put their result into the inherited data field, and getIndexPage
 * renders that field, so it relies on a handler having filled it first.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import welroren.bo.EMailPattern;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.SecSignID;

//-----------------------------------------------------------------------------
/**
CertSignReq REST dialog handler
*/
//-----------------------------------------------------------------------------
public class CertSignReqRestResource extends RestRequestHandler2
{
//-----------------------------------------------------------------------------
// GET to get certificate signing request to authorize or list of certificate signing requests
//-----------------------------------------------------------------------------
@Override
protected void handleGet( RequestContext ctx,
                          Connection con
                        ) throws RestException
{
// A path id selects the detail view and must parse as a long. getCsrDetails rejects more than one
// path parameter itself, so /{id}/x fails there rather than here.
if (getPathParamCount() > 0)
  data = getCsrDetails(getPathParamAsLong(0), ctx, con);
else
  data = listCsrs(ctx, con);
}

//-----------------------------------------------------------------------------
// POST/PUT to update, authorize or reject a certificate signing request
//-----------------------------------------------------------------------------
@Override
protected void handlePostOrPut( RequestContext ctx,
                               Connection con
                              ) throws SQLException,
                                       ServiceException,
                                       RestException
{
// The accepted path shapes are /{id} to update, /{id}/Authorize to issue and /{id}/Reject to
// reject, with the verb matched case-insensitively. Any other count or verb throws the
// wrong-parameter-count error.
if (getPathParamCount() > 0)
  {
  if (getPathParamCount() == 1)
    {
    // A plain update returns the refreshed details of the same request, so the caller also needs
    // the permission for reading details.
    data = authorizeCsr(getPathParamAsLong(0), ctx, con);
    }
  else if (getPathParamCount() == 2 && getPathParam(1).equalsIgnoreCase("Authorize"))
    data = createCertificateForCsr(getPathParamAsLong(0), ctx, con);
  else if (getPathParamCount() == 2 && getPathParam(1).equalsIgnoreCase("Reject"))
    {
    Long              csrId = getPathParamAsLong(0);
    // Only a missing parameter is refused with 400. An empty reason passes this check and is sent
    // to the submitter as it is.
    String       rejectReason = getParameter("csr_reject_reason");
    if (null == rejectReason)
      throw new RestException("The CSR could not rejected since no reason has been "
                              + "specified why the request shall be rejected.", 400);
    // rejectCsr deletes the request and returns an empty map, so the response carries no CSR data.
    data = rejectCsr(csrId, rejectReason, ctx, con);
    }
   else
    throw wrongParameterCountException();
  }
else
  throw wrongParameterCountException();
}

//-----------------------------------------------------------------------------
// DELETE
//-----------------------------------------------------------------------------
@Override
protected void handleDelete( RequestContext ctx,
                            Connection con
                           ) throws RestException
{
// Requests are removed only as part of authorizing or rejecting, never through a DELETE call.
throw methodNotAllowedException();
}

  //---------------------------------------------------------------------------
  private final Map<String,Object> authorizeCsr(Long              csrId,
                                                RequestContext    ctx,
                                                Connection        con
                                               ) throws RestException,
                                                        ServiceException,
                                                        SQLException
  {
  // check for permission
  if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", ctx, con))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to update a certificate profile.", 403);
  // Only DatabaseException is turned into a 500 here. The SQLException and ServiceException
  // declared by the method pass through unchanged.
  try
    {
    // init DAO
    CertSignReqDao certSignReqDao = new CertSignReqDao(ctx, getDaoSettings());
    // This bean carries only the id and picks the row to change, while r below carries the new
    // values.
    CertSignReq certSignReq = new CertSignReq();
    certSignReq.setId(csrId);

    // The permission check above runs before any database work, so a 403 never touches the
    // request.
    Log.info("Updating the certificate signing request to authorize with ID " + csrId + ".");

    // prepare the update request
    List<String> nullAttributes = new LinkedList<>();
    // The update bean holds only the submitter e-mail. Any attribute names collected in
    // nullAttributes are attached only when the list is non-empty, so by default no column is
    // explicitly set to NULL.
    CertSignReq r = createCsrFromRequest(true, nullAttributes);
    if (!nullAttributes.isEmpty())
      r.setNullAttributes(nullAttributes.toArray(new String[0]));

    // The update must change exactly one row. Any other count, such as 0 for an id that matches no
    // row, is reported as a 500.
    long updatedRows = certSignReqDao.update(r, certSignReq, con);
    if (1 != updatedRows)
      throw new RestException("The database update of certificate signing request to "
                              + "authorize " + csrId + " has changed " + updatedRows
                              + " database rows instead of 1.",
                              500);
    }
  catch (DatabaseException dbX)
    {
    // The exception is logged before its message is copied into the REST error.
    Log.error(dbX);
    // Database failures become 500, while a missing request only shows up as a wrong row count
    // from the update.
    throw new RestException("A certificate signing request to authorize shall be "
                            + "updated but a database error occured: " + dbX.getMessage(),
                            500);
    }
  // The details are read back from the database after the update, so the response shows the stored
  // state rather than the request values.
  return getCsrDetails(csrId, ctx, con);
  }

  //-----------------------------------------------------------------------------
  private final Map<String,Object> createCertificateForCsr(Long           csrId,
                                                          RequestContext ctx,
                                                          Connection     con
                                                         ) throws RestException,
                                                                  ServiceException
  {
  // check for permission
  if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits", ctx, con))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to create a "
                            + "certificate for a request that does not fulfill the "
                            + "standard requirements of the certificate profile.",
                            403);

  // init DAO
  CertSignReqDao certSignReqDao = new CertSignReqDao(ctx, getDaoSettings());
  // A read error and a missing row both give 404 for the request, unlike the 500 used later for a
  // missing profile.
  CertSignReq certSignReq;
  try
    {
    certSignReq = certSignReqDao.findById(csrId, con);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("Certificate signing request (CSR) to authorize with ID "
                            + csrId + " could not be read from the database: "
                            + excp.getMessage(), 404);
    }
  // Every later step uses fields of this stored request: the CSR bytes, profile id, request date,
  // e-mail, submitter and description.
  if (null == certSignReq)
    throw new RestException("Certificate signing request (CSR) to authorize with ID "
                            + csrId + " could not be found in the database.",
                            404);
  // One service instance generates the password, issues the certificate, builds the mail and saves
  // the soft key.
  SecPkiService pkiService = getSignMeService();
  boolean isSoftKey = certSignReq.isSoftKey();
  String softKeyPassword = null;
  // A password is generated only for soft-key requests. Otherwise softKeyPassword stays null and
  // is passed as null to both generateCertificate and saveSoftKey.
  if (isSoftKey)
    softKeyPassword = pkiService.generatePassword(null, 3, getOrgId(), con);
  Long certProfileId = certSignReq.getCertProfileId();
  // The profile is looked up by the id stored in the request, so a missing profile is treated as a
  // server-side 500 rather than a 404.
  CertProfileDao certProfileDao = new CertProfileDao(ctx, null);
  CertProfile certProfile;
  try
    {
    // Any lookup exception is logged and replaced by the same not-found message as the null case.
    certProfile = certProfileDao.findById(certProfileId, con);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("CertProfile with ID " + certProfileId + " specified in the "
                            + "authorize-soft-key request could not be found. Hence, no "
                            + "certificate can be created with it.", 500);
    }
  if (null == certProfile)
    throw new RestException("CertProfile with ID " + certProfileId + " specified in the "
                            + "authorize-soft-key request could not be found. Hence, no "
                            + "certificate can be created with it.", 500);
  // The profile's RSA key length drives both prepareIssue and the later saveSoftKey call.
  int rsaKeyLength = certProfile.getRsaKeyLength();
  // hsmConfig stays null for the whole method and is passed to prepareIssue, generateCertificate
  // and saveSoftKey.
  String hsmConfig = null;

  // prepare soft key (PKCS12) and issue certificate
  CertificateIssueResult certificateIssueResult = certProfileDao.prepareIssue(rsaKeyLength,
                                                                              getLoggedInUserIdId(),
                                                                              hsmConfig,
                                                                              pkiService,
                                                                              con);
  // The keystore name, password and directory from prepareIssue are used only in the final
  // saveSoftKey call.
  String       softKeystoreName = certificateIssueResult.getSoftKeystoreName();
  String   softKeystorePassword = certificateIssueResult.getSoftKeystorePassword();
  String        softKeystoreDir = certificateIssueResult.getSoftKeystoreDir();

  // The stored request date becomes the certificate's notBefore value, not the time of
  // authorization.
  byte[]     pkcs10Csr = certSignReq.getCsrBytes();
  Date              notBefore = certSignReq.getRequestDate();
  Long               certOrgId = getOrgId();
  byte[]    certificate;
  byte[]     softPkcs12;
  String     certStoreLabel;

  // All generation failures, including rejections by the PKI service, become a 500 that carries
  // the exception message.
  try
    {
    byte[][]       extensions = null;
    String     notifyPerson = null;
    String          orgUnitUTF8 = null;
    String           commonNameUTF8 = null;
    byte[]       genCertificate = null;
    String           encoding = null;
    boolean       renewFlag = true;
    // This is a real issuance with renewFlag true, unlike the trial run in getCsrDetails, which
    // passes false and discards the result.
    GeneratedCertResult certResult = pkiService.generateCertificate(certSignReq.getCertProfileId().longValue(),
                                                           null,
                                                           pkcs10Csr,
                                                           isSoftKey,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           hsmConfig,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           extensions,
                                                           notBefore,
                                                           notifyPerson,
                                                           orgUnitUTF8,
                                                           commonNameUTF8,
                                                           softKeyPassword,
                                                           genCertificate,
                                                           encoding,
                                                           renewFlag,
                                                           certOrgId,
                                                           con);
    // Which of certificate and softPkcs12 comes back non-null decides the branch below. If both
    // are null, certDN and p7bPayload stay null and the mail's SUBJECT_NAME is null.
    certificate = certResult.getCertificate();
    softPkcs12  = certResult.getSoftPkcs12();
    certStoreLabel = certResult.getCertStoreLabel();
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("A certificate for the certificate signing request to authorize with "
                            + "ID " + csrId + " could not be generated: "
                            + excp.getMessage(), 500);
    }

  // construct the P7B certificate file with the new generated certificate and its chain
  String          certDN = null;
  // A p7b attachment is built only in the certificate branch. A soft-key issuance sends its mail
  // without attachments.
  NamedPayload p7bPayload = null;
  // When both values are set, the certificate branch wins and the PKCS#12 is not parsed here.
  if (null != certificate)  // no softkey -> deliver certificate by e-mail
    {
    // get certificate chain from the validator associated with the organization
    CertificateChainValidator certChainValidator;
    try
      {
      // The chain validator is chosen by organization id. Failures here surface as
      // ServiceException rather than RestException.
      certChainValidator = ctx.getValidatorFactory(con).getChainValidator(certOrgId, con);
      }
    catch (Exception excp)
      {
      Log.error(excp);
      throw new ServiceException("Cannot get a certificate chain validator "
                                 + "to validate the generated certificate just authorized: " + excp);
      }
    // The p7b steps below (validation, building, Base64, subject parsing) share one catch, so any
    // of them failing aborts issuance before the request is deleted.
    try
      {
      Pkcs7Builder p7bBuilder = new Pkcs7Builder();

      CertificateParser parser = new CertificateParser(certificate);

      Date currentDate = new Date();
      List<String> additionalCertChain = null;
      List<String> additionalInfo = null;
      List<Certificate> certTrustChain = new ArrayList<>();
      // The chain is validated against the current time and written into certTrustChain, which is
      // the list copied into the p7b on success.
      int res = certChainValidator.validateCertificateWithResults(parser,
                                                                  currentDate,
                                                                  additionalCertChain,
                                                                  additionalInfo,
                                                                  certTrustChain,
                                                                  null,
                                                                  true,
                                                                  true,
                                                                  false,
                                                                  false);
      // Any result other than 1 counts as failure and leaves only the leaf certificate in the p7b.
      if (1 != res)
        {
        Log.warn("Could not validate the certificate chain of the certificate just generated. "
                 + "The p7b e-mail attachment file will contain the generated certificate itself only.");
        // The parser itself is added, which relies on CertificateParser being a Certificate;
        // a failed cast is caught below as a p7b error.
        p7bBuilder.addCertificate((Certificate) parser);
        }
      else
        {
        // On success the entries are added in the order the validator filled certTrustChain.
        for (Certificate cert : certTrustChain)
          p7bBuilder.addCertificate(cert);
        }
      // For example, a base name of "jdoe" gives the attachment name "jdoe.p7b".
      String p7bFileName = parser.getFileBaseName() + ".p7b";

      // The attachment holds the Base64 text of the encoded p7b as UTF-8 bytes, not the raw DER
      // bytes.
      String p7bStrBase64 = Base64Util.encode(p7bBuilder.getEncoded(), 8);
      p7bPayload = new NamedPayload(p7bFileName, p7bStrBase64.getBytes(StandardCharsets.UTF_8));
      // The subject DN feeds the log line and the SUBJECT_NAME mail placeholder.
      certDN = new CertificateInfo(parser).getSubjectName();
      }
    catch (Exception excp)
      {
      Log.error(excp);
      throw new ServiceException("Cannot prepare a certificate chain file "
                                 + "(p7b) containing the authorized certificate "
                                 + "just generated: " + excp);
      }
    }
  else if (null != softPkcs12)  // softkey
    {
    // A parse failure here aborts issuance with a ServiceException before the request is deleted.
    try
      {
      // parse the subject name from the certificate in the generated PKCS#12
      CardSession crdSes = new CardSession(new KeyData(softPkcs12, (byte[][]) null), certStoreLabel, new Random());
      // The certificate is read from the key entry that the store label selects in the generated
      // PKCS#12.
      CertificateInfo certInfo = crdSes.getKeyEntry().getCertificateInfo();
      certDN = certInfo.getSubjectName();
      }
    catch (Exception excp)
      {
      Log.error(excp);
      throw new ServiceException("Cannot parse the PKCS#12 softtoken containing the "
                                 + "authorized certificate just generated: " + excp);
      }
    }

  // delete the certificate signing request from the database be cause it has been processed now
  Log.info("Deleting the certificate signing request with ID " + csrId + " from the database "
           + "since the requested certificate has been issued.");
  // Deletion happens before mailing and soft-key storage. The certSignReq object stays in memory,
  // so its e-mail, submitter id and description can still be used afterwards.
  deleteCsr(csrId, ctx, con);

  // if the certificate signing request has set an e-mail address, send an e-mail with the generated certificate
  String certAttachEmail = certSignReq.getSubmitterEmail();
  // Only a null address skips the mail, and an empty string is not checked.
  if (null != certAttachEmail)
    {
    // certDN may be null in this log line when neither a certificate nor a PKCS#12 came back.
    Log.info("Sending the issued certificate for '" + certDN + "' to the request submitter at " + certAttachEmail + ".");
    // The factory is created with null settings and is used only to find the registration
    // authority.
    ComponentFactory factory = new ComponentFactory(ctx, null);
    RegistAuth registAuth;
    try
      {
      // The authority is found through the certificate profile. A null result is allowed and
      // leaves templateGroupId null.
      registAuth = factory.findRegistAuth(certProfileId, con);
      }
    catch (Exception excp)
      {
      Log.error(excp);
      throw new RestException("Could look up a registration authority that can use the "
                              + "CertProfile with ID " + certProfileId + ". Hence, could not "
                              + "send the issued certificate to the request submitter at " +
                              certAttachEmail + ".", 500);
      }
    // A null template group id is passed on to createMailPattern unchanged.
    Long templateGroupId = (null == registAuth) ? null : registAuth.getEmailTemplateGroupId();
    Log.debug("Will use the e-mail template group with ID " + templateGroupId + " as "
              + "selected in the registration authority with ID " +
              ((null == registAuth) ? null : registAuth.getId())
              + " to send the issued certificate to the request submitter.");
    // The language comes from the static RequestContext instance's locale, not from the ctx
    // parameter. It chooses both the template language id and the date format.
    String lang = RequestContext.getInstance().getLocale().getLanguage();
    int langId = LanguageHandler.getId(lang);
    Map<String,String> placeholderHash = new HashMap<>();
    // For example, an English locale formats the creation date with the long date and long time
    // styles of that locale.
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale(lang));
    placeholderHash.put("CERT_REQUEST_DATE", dateFormat.format(certSignReq.getCreationDate()));
    placeholderHash.put("SUBJECT_NAME", certDN);

    // construct and send the e-mail to the submitter
    try
      {
      // The template number and the placeholder map go to the PKI service, which returns the
      // subject and body for this organization.
      EMailPattern eMailPattern = pkiService.createMailPattern(54,
                                                             langId,
                                                             placeholderHash,
                                                             templateGroupId,
                                                             certOrgId,
                                                             con);
      // The payload array is null when no p7b was built, so the mail is sent without attachments.
      NamedPayload[] payloads = (p7bPayload == null) ? null : new NamedPayload[]{p7bPayload};
      // A false return is turned into a ServiceException. The catch below wraps it again, so
      // issuance fails after the request is already deleted.
      if (!ctx.sendEmail(certAttachEmail, eMailPattern.getSubject(), eMailPattern.getBody(), null, payloads))
        {
        // The message names the subject so the log shows which mail failed.
        String errMsg = "E-mail with subject: '" + eMailPattern.getSubject() + "' failed.";
        throw new ServiceException(errMsg);
        }
      }
    catch (Exception excp)
      {
      // Unlike rejection, a mail failure here fails the whole call, and this catch does not log
      // the exception itself.
      throw new ServiceException("Could not send the issued certificate to the request "
                                 + "submitter at " + certAttachEmail + ": " + excp.getMessage());
      }
    }

  // save the softkey
  Long userId = certSignReq.getSubmitterId();
  try
    {
    // This runs for both branches, with softPkcs12 or certificate possibly null. The request
    // e-mail and description are stored with the key.
    pkiService.saveSoftKey(certProfileId,
                           softPkcs12,
                           softKeystoreDir,
                           softKeyPassword,
                           null,
                           certificate,
                           certOrgId,
                           userId,
                           false,
                           null,
                           rsaKeyLength,
                           new ArrayList<>(),
                           null,
                           hsmConfig,
                           certSignReq.getSubmitterEmail(),
                           softKeystoreName,
                           softKeystorePassword,
                           certSignReq.getDescription(),
                           con);
    }
  catch (Exception excp)
    {
    // The save failure is logged and reported as a 500 that names the request id.
    Log.error(excp);
    throw new RestException("A softkey for the certificate signing request to authorize with "
                            + "ID " + csrId + " could not be created: "
                            + excp.getMessage(), 500);
    }
  // An empty map is returned, so the response carries no certificate data.
  return new HashMap<>();
  }

  //-----------------------------------------------------------------------------
  private final Map<String,Object> rejectCsr(Long              csrId,
                                             String       rejectReason,
                                             RequestContext    ctx,
                                             Connection        con
                                            ) throws RestException
  {
  // check for permission
  if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", ctx, con))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to delete "
                            + "a certificate signing request to authorize.",
                            403);

  // The service is needed only to build the rejection mail.
  SecPkiService pkiService = getSignMeService();
  // init DAO
  CertSignReqDao certSignReqDao = new CertSignReqDao(ctx, getDaoSettings());
  CertSignReq      certSignReq;
  try
    {
    // As in issuance, read errors and a missing row both give 404.
    certSignReq = certSignReqDao.findById(csrId, con);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("Certificate signing request (CSR) to reject with ID " + csrId
                            + " could not be read from the database: " + excp.getMessage(),
                            404);
    }
  if (null == certSignReq)
    throw new RestException("Certificate signing request (CSR) to reject with ID "
                            + csrId + " could not be found in the database.",
                            404);
  // The organization id is used both for the base URL placeholder and for choosing the mail
  // template.
  Long orgId = getOrgId();

  String certDN = null;
  try
    {
    // The subject DN comes from parsing the stored CSR. A parse failure aborts with 500 before any
    // mail or deletion.
    CsrParser parser = new CsrParser(certSignReq.getCsrBytes());
    CertificateInfo certSignReqInfo = parser.parse();
    certDN = certSignReqInfo.getSubjectName();
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("The rejected certificate signing request with ID " + csrId + " could "
                            + "not be parsed: " + excp.getMessage(), 500);
    }
  // if the certificate signing request has set an e-mail address, send a note about the rejection
  String certAttachEmail = certSignReq.getSubmitterEmail();
  // Only a null address skips the notification.
  if (null != certAttachEmail)
    {
    Log.info("Sending a note about the rejected certificate request for '" + certDN + "' to the request submitter at " + certAttachEmail + ".");
    // The profile id is read only here, because rejection needs it just to find the registration
    // authority.
    Long   certProfileId = certSignReq.getCertProfileId();
    ComponentFactory factory = new ComponentFactory(ctx, null);
    RegistAuth registAuth;
    try
      {
      // A failed authority lookup aborts the rejection with 500, so the request is not deleted in
      // that case.
      registAuth = factory.findRegistAuth(certProfileId, con);
      }
    catch (Exception excp)
      {
      Log.error(excp);
      throw new RestException("Could look up a registration authority that can use the CertProfile with ID "
                              + certProfileId + ". Hence, could not send a note about the rejected certificate "
                              + "to the request submitter at " + certAttachEmail + ".",
                              500);
      }
    // A missing authority leaves templateGroupId null, as in issuance.
    Long templateGroupId = (null == registAuth) ? null : registAuth.getEmailTemplateGroupId();
    Log.debug("Will use the e-mail template group with ID " + templateGroupId + " as "
              + "selected in the registration authority with ID " +
              ((null == registAuth) ? null : registAuth.getId())
              + " to send a note about the rejected certificate to the request submitter.");
    // The language is taken from the static request instance and sets both the template language
    // and the date format.
    String lang = RequestContext.getInstance().getLocale().getLanguage();
    int langId = LanguageHandler.getId(lang);
    // ID_SERVER_URL is the organization's base URL, so the mail can point the submitter to the
    // server.
    String idServerUrl = OrgConfigService.getBaseUrl(orgId);
    Map<String,String> placeholderHash = new HashMap<>();
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale(lang));
    placeholderHash.put("CERT_REQUEST_DATE", dateFormat.format(certSignReq.getCreationDate()));
    placeholderHash.put("SUBJECT_NAME", certDN);
    placeholderHash.put("ID_SERVER_URL", idServerUrl);
    // The reason from csr_reject_reason is inserted verbatim.
    placeholderHash.put("CERT_REQUEST_REJECT_REASON", rejectReason);

    // construct and send the e-mail to the submitter about the rejected certificate signing request
    try
      {
      // Like issuance, this uses its own fixed template number, with the four placeholders filled
      // above.
      EMailPattern eMailPattern = pkiService.createMailPattern(67,
                                                             langId,
                                                             placeholderHash,
                                                             templateGroupId,
                                                             orgId,
                                                             con);
      // A false return is only logged, so the rejection still goes on to delete the request.
      if (!ctx.sendEmail(certAttachEmail, eMailPattern.getSubject(), eMailPattern.getBody(), (String) null, (NamedPayload[]) null))
        Log.warn("E-mail about certificate request rejection with subject: '" + eMailPattern.getSubject() + "' failed.");
      }
    catch (Exception excp)
      {
      // Exceptions while building or sending the mail are also only warnings, so deletion still
      // happens below.
      Log.warn("Could not send a note about the rejected certificate request to the "
              + "request submitter at " + certAttachEmail + ": " + excp.getMessage());
      }
    }

  // delete the certificate signing request from the database because it has been refused
  deleteCsr(csrId, ctx, con);
  // An empty map is returned to the caller.
  return new HashMap<>();
  }

  //-----------------------------------------------------------------------------
  private final void deleteCsr(Long              csrId,
                               RequestContext    ctx,
                               Connection        con
                               ) throws RestException
{
// This is shared by issuance and rejection, and runs only after the request was loaded
// successfully.
Log.info("Deleting certificate signing request to authorize with ID " + csrId + ".");
// init DAO
CertSignReqDao certSignReqDao = new CertSignReqDao(ctx, getDaoSettings());
// An id-only bean identifies the row to delete.
CertSignReq certSignReq = new CertSignReq();
certSignReq.setId(csrId);

// deleting the given authorized certificate signing request
long deletedRows;
try
  {
  // Any DAO exception is logged and rethrown as a 500 that keeps the original exception as its
  // cause.
  deletedRows = certSignReqDao.delete(certSignReq, con);
  }
catch (Exception excp)
  {
  Log.error(excp);
  throw new RestException("Certificate signing requests to authorize with ID " + csrId
                          + " cannot be deleted: " + excp.getMessage(),
                          500, excp);
  }
// The delete must remove exactly one row, so 0 rows, for example when another call already deleted
// it, gives a 500.
if (1 != deletedRows)
  throw new RestException("The deletion of the certificate signing requests "
                          + "to authorize with ID " + csrId + " has removed " + deletedRows
                          + " database rows instead of 1.", 500);
}

  //-----------------------------------------------------------------------------
  private final Map<String,Object> getCsrDetails(Long              csrId,
                                                 RequestContext    ctx,
                                                 Connection        con
                                                ) throws RestException
  {
  // check for permission
  if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", ctx, con))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to get "
                            + "the details of a certificate signing request to authorize.",
                            403);

  // no content data with this request handler
  if (getPathParamCount() > 1)
    throw wrongParameterCountException();

  // init DAO
  CertSignReqDao csrDao = new CertSignReqDao(ctx, getDaoSettings());
  // The request must exist; both read errors and a missing row give 404.
  CertSignReq          csr;
  try
    {
    // The same read error handling is used by the update path, since authorizeCsr returns through
    // here.
    csr = csrDao.findById(csrId, con);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("Certificate signing request to authorize with ID "
                            + csrId + " could not be read from the database: "
                            + excp.getMessage(), 404);
    }
  if (null == csr)
    throw new RestException("Certificate signing request to authorize with ID "
                            + csrId + " could not be found in the database.",
                            404);
  // Extra keys are added on top of the bean map: reason_for_violation, certprofname,
  // submittersecsignid, csrtext and, when the trial run rejects, allrejectreasons.
  Map<String,Object> detailHash = toMap(csr);
  // besides the CertSignReq bean, we need some additional attributes in the details dialog

  // if there is a BLOB available, we also get the text
  byte[] reasonForViolation = csr.getReasonForViolation();
  // The stored violation BLOB is decoded as UTF-8 and added only when present.
  if (null != reasonForViolation)
    detailHash.put("reason_for_violation", new String(reasonForViolation, StandardCharsets.UTF_8));

  // get the certificate profile
  CertProfileDao  certProfileDao = new CertProfileDao(ctx, getDaoSettings());
  CertProfile     certProfile;
  try
    {
    // The profile name is added under certprofname. A missing profile gives 404 here, unlike the
    // 500 during issuance.
    certProfile = certProfileDao.findById(csr.getCertProfileId(), con);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("The certificate profile of the certificate signing request "
                            + "to authorize with ID " + csrId + " could not be read from "
                            + "the database: " + excp.getMessage(), 404);
    }
  if (null == certProfile)
    throw new RestException("The certificate profile of the certificate signing request "
                            + "to authorize with ID " + csrId + " could not be found in the database.",
                            404);
  // Only the profile name is added to the details, not the rest of the profile.
  detailHash.put("certprofname", certProfile.getName());

  // get the submitter details
  SecSignIdDao secSignIdDao = new SecSignIdDao(ctx, getDaoSettings());
  SecSignID        secSignId;
  try
    {
    // A submitter without a SecSignID simply leaves submittersecsignid out, while a read error
    // gives 404.
    secSignId = secSignIdDao.findByUserId(csr.getSubmitterId(), con);
    if (secSignId != null)
      detailHash.put("submittersecsignid", secSignId.getUserName());
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("The submitter details of the certificate profile of "
                            + "the certificate signing request to authorize with ID " + csrId
                            + " could not be read from the database: " + excp.getMessage(),
                            404);
    }

  // check the CSR
  SecPkiService pkiService = getSignMeService();

  // The request date is passed as notBefore so the trial run checks the same values as a real
  // issuance.
  byte[] pkcs10Csr = csr.getCsrBytes();
  Date    notBefore = csr.getRequestDate();

  try
    {
    // csrtext is the parser's text rendering. A parse error falls into the generic catch and gives
    // 404.
    CsrParser parser = new CsrParser(csr.getCsrBytes());
    detailHash.put("csrtext", parser.toString());

    // This trial run asks for a non-soft key and no password, and discards its result. It exists
    // only to collect rejection reasons.
    boolean isSoft = false;
    byte[][] extensions = null;
    String notifyPerson = null;
    String oUnitUTF8 = null;
    String commonNameUTF8 = null;
    String bogusPassword = null;
    byte[] genCertificate = null;
    String encoding = null;
    // check the CSR without renew; a rejected CSR reports the reasons in the exception
    pkiService.generateCertificate(csr.getCertProfileId().longValue(),
                                   null,
                                   pkcs10Csr,
                                   isSoft,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   extensions,
                                   notBefore,
                                   notifyPerson,
                                   oUnitUTF8,
                                   commonNameUTF8,
                                   bogusPassword,
                                   genCertificate,
                                   encoding,
                                   false,
                                   getOrgId(),
                                   con);
    }
  catch (CsrRejectedException xcpRecjectedCsr)
    {
    // A rejection is not an error for the details view. It is logged and its reasons are shown,
    // while other failures give 404.
    Log.error(xcpRecjectedCsr);
    List<String> rejectReasons = xcpRecjectedCsr.getRejectReasons();
    // Null reasons add no key. An empty list adds an empty string under allrejectreasons.
    if (null != rejectReasons)
      {
      StringBuilder buf = new StringBuilder();
      // The reasons are numbered from 1, one per line. For example, ["weak key","bad CN"] becomes
      // "1) weak key\n2) bad CN\n".
      for (int i=0; i<rejectReasons.size(); i++)
        {
        String reason = rejectReasons.get(i);
        buf.append(i+1);
        buf.append(") ");
        buf.append(reason);
        buf.append("\n");
        Log.warn("Reason why the CSR was rejected: " + reason);
        }
      detailHash.put("allrejectreasons", buf.toString());
      }
    }
  catch (Exception excp)
    {
    // All other exceptions from the trial run are reported as a parse failure with 404.
    Log.error(excp);
    throw new RestException("The certificate signing request to authorize with ID "
                            + csrId + " could not be parsed: " + excp.getMessage(),
                            404);
    }
  // The map is returned to handleGet, which stores it in data for the detail dialog.
  return detailHash;
  }

  //-----------------------------------------------------------------------------
  private final Map<String,Object> listCsrs(RequestContext  ctx,
                                            Connection      con
                                           ) throws RestException
  {
  // check for permission
  if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", ctx, con))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to get "
                            + "the list of certificate signing requests to approve.",
                            403);
  // The result map is keyed by each request id as a string, with one nested map per request.
  Map<String,Object> certSignReqList = new HashMap<>();

  // init DAOs
  SecSignIdDao secSignIdDao = new SecSignIdDao(ctx, getDaoSettings());
  // The submitter lookup below uses one DAO query per listed request.
  CertSignReqDao certSignReqDao = new CertSignReqDao(ctx, getDaoSettings());
  // get the certificate profiles of the session user and use them to filter the
  // certificate signing requests
  Long sessionUserId = getLoggedInUserIdId();
  // A session without a user id gets 403, because the profile filter needs that id.
  if (null == sessionUserId)
    throw new RestException("Cannot build the list of certificate signing requests "
                            + "since the current session has no userId.",
                            403);
  List<CertSignReq> certSignReqs;
  CertSignReq           selector = new CertSignReq();
  try
    {
    // Only requests whose profile id is IN the profiles linked to the session user and
    // organization are returned. Failures in this lookup or in the query give 500.
    selector.addFilter("certProfileId", Entity.IN, CertProfileDao.findProfileIds(sessionUserId, getOrgId(), con));
    certSignReqs = certSignReqDao.find(selector, con);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    String errMsg = "Could not query the list of the certificate signing requests from the database: " + excp.getMessage();
    throw new RestException(errMsg, 500);
    }

  // add the remaining CSR details to the GUI
  for (CertSignReq csr : certSignReqs)
    {
    // Each entry starts from the bean's own map, and submittersecsignid is added when a SecSignID
    // exists.
    Map<String,Object> csrHash = toMap(csr);
    // get the submitter details
    SecSignID secSignId;
    try
      {
      // A read error for any one submitter aborts the whole list with 404.
      secSignId = secSignIdDao.findByUserId(csr.getSubmitterId(), con);
      if (secSignId != null)
        csrHash.put("submittersecsignid", secSignId.getUserName());
      }
    catch (Exception excp)
      {
      Log.error(excp);
      throw new RestException("The submitter details of the certificate signing request "
                              + "to authorize with ID " + csr.getId() + " could not be read from "
                              + "the database for the list: " + excp.getMessage(),
                              404);
      }
    // The id string is both the key and the row id that the list page uses to open details.
    certSignReqList.put(String.valueOf(csr.getId()), csrHash);
    }
  // The map goes into data through handleGet and is rendered by buildCsrPageHtml.
  return certSignReqList;
  }

//---------------------------------------------------------------------------
// details dialog for a single certsignreq, else the list view
//---------------------------------------------------------------------------
@Override
public StringBuilder getIndexPage()
{
// This mirrors handleGet, so data holds a detail map when a path id is present and the list map
// otherwise.
if (getPathParamCount() > 0)
  return buildCsrDetailDialog();
return buildCsrPageHtml();
}

//---------------------------------------------------------------------------
@Override
protected Set<Integer> getAllowedRequestTypes()
{
// The returned set is the inherited allowedRequestTypes, not one declared in this class.
return allowedRequestTypes;
}

  //-----------------------------------------------------------------------------
  private final CertSignReq createCsrFromRequest(boolean withOptional, List<String> nullAttributes)
  {
  // Only the submitter e-mail is copied from the request into the new bean. The nullAttributes
  // list must be non-null but is not filled here.
  Objects.requireNonNull(nullAttributes, "createCertSignReqFromRequestData() nullAttributes is null.");
  CertSignReq certSignReq = new CertSignReq();
  certSignReq.setSubmitterEmail(getParameter("submitteremail"));
  return certSignReq;
  }

  //-----------------------------------------------------------------------------
  private final StringBuilder buildCsrPageHtml()
  {
  // The list HTML is built from data under the entity name certsignreq, and its placeholders are
  // filled below.
  StringBuilder html = buildOverviewList(data, "certsignreq", true);

  Map<String,Object> placeholders = new HashMap<>();
  // The page gets the organization base URL and the session token, so its client calls can reach
  // the REST API as this session.
  placeholders.put("%baseurl%", OrgConfigService.getBaseUrl(getEffectiveOrgId()));
  placeholders.put("%secpkiaccesstoken%", session.getSessionToken());

  StringUtils.replacePlaceholders(html,
                                  placeholders,
                                  false);
  return html;
  }

//-----------------------------------------------------------------------------
// build the details dialog for the currently active certsignreq
//-----------------------------------------------------------------------------
private final StringBuilder buildCsrDetailDialog()
{
// The update dialog and the details pattern are joined into one page before data fills their
// placeholders.
StringBuilder html = loadPattern("pattern/pattern_certsignreq_dialog_update.html");
html.append( loadPattern("pattern/pattern_certsignreq_details.html"));
StringUtils.replacePlaceholders( html,
                                 toTemplateParams(data),
                                 false);
return html;
}

}
// end of class CertSignReqRestResource
//-----------------------------------------------------------------------------
