/*
 * Reads and saves an organization's certificate configuration, along with its conditions for
 * automatic user-certificate generation, each a certificate profile id paired with an e-mail
 * domain. A GET puts the stored configuration, the conditions keyed "0", "1" and so on, and two
 * licence flags into the inherited data map. A POST or PUT saves a configuration built from
 * request parameters, then makes the stored conditions match the indexed parameters by deleting
 * the ones no longer sent and inserting new ones. Neither handler accepts path parameters. DELETE
 * is refused, and getIndexPage supplies no page.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.AutoGenCertCond;
import welroren.secpki.bo.CertificateConf;

//-----------------------------------------------------------------------------
/**
CertificateConfiguration REST handler
*/
//-----------------------------------------------------------------------------
public class CertificateConfigRestResource extends RestRequestHandler2
{
//-----------------------------------------------------------------------------
  /**
  Returns the allowed REST request types (GET, POST, ...).
  @return a Set containing all supported REST request types
  */

  @Override
  protected Set<Integer> getAllowedRequestTypes()
  {
  // The set is inherited and returned unchanged.
  return allowedRequestTypes;
  }

  //-----------------------------------------------------------------------------
  /**
  GET request
  */

  @Override
  protected void handleGet( RequestContext requestContext,
                            Connection      connection
                          ) throws SQLException,
                                    ServiceException,
                                    RestException
  {
  // The configuration is per organization, so any path parameter is an error.
  if (getPathParamCount() > 0)
    throw wrongParameterCountException();

  // The permission is checked before any database access.
  if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", requestContext, connection))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to "
                            + "get certificate configuration.", 403);
  // get the certificate configuration
  Long           orgId = getOrgId();
  CertConfigDao dao = new CertConfigDao(requestContext, getDaoSettings());
  // The organization's configuration is read here, and toMap turns it into data.
  CertificateConf conf = dao.getConfig(orgId, true, connection);

  // preparing the result container
  data = toMap(conf);

  // get all AutoGenCertCond objects of the organization
  AutoGenCertCondDao autoGenDao = new AutoGenCertCondDao(requestContext, getDaoSettings());
  AutoGenCertCond   selector = new AutoGenCertCond();
  selector.setOrgId(orgId);
  List<AutoGenCertCond> conditions;
  try
    {
    // A failed query for conditions gives 404, after the configuration has already been put into
    // data.
    conditions = autoGenDao.findList(selector, connection);
    }
  catch (Exception excp)
    {
    Log.error(excp);
    throw new RestException("Certificate profiles for automatic user-certificate generation "
                            + "for the org with ID " + orgId + " could not be read from the database: "
                            + excp.getMessage(), 404);
    }

  // The autogencertconditions key is always present. It holds null when the organization has no
  // conditions.
  if (!conditions.isEmpty())
    {
    // construct one Map entry for each condition
    Map<String,Object> conditionHash = new HashMap<>();
    int i=0;
    for (AutoGenCertCond condition : conditions)
      {
      // after converting a AutoGenCondition to HashMap, it is inserted in a parent HashMap with key "0", "1", "2", ...
      Map<String,Object> autoGenHash = toMap(condition);
      // For example, three conditions are stored under "0", "1" and "2" in database list order.
      conditionHash.put(Integer.toString(i), autoGenHash);
      i++;
      }
    // insert the HashMap with the conditions with key("autogencertconditions") into the "data" HashMap for return to GUI
    data.put("autogencertconditions", conditionHash);
    }
  else
    data.put("autogencertconditions", null);

  // Both licence flags are sent to the client, so it can show or hide certificate generation and
  // the service manager.
  boolean certGenEnabled = requestContext.getLicence().isCertGenEnabled();
  boolean useCertServiceManager = requestContext.getLicence().isCertServiceManagerEnabled();

  data.put("certGenEnabledByLicence", certGenEnabled);
  data.put("useCertServiceManagerEnabledByLicence", useCertServiceManager);
  }

  //-----------------------------------------------------------------------------
  /**
  POST and PUT request
  */

  @Override
  protected void handlePostOrPut( RequestContext requestContext,
                                  Connection connection
                                ) throws SQLException,
                                         ServiceException,
                                         RestException
  {
  // Like GET, an update takes no path parameters.
  if (getPathParamCount() > 0)
    throw wrongParameterCountException();

  if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", requestContext, connection))
    throw new RestException("User '" + session.getUserName() + "' is not allowed to "
                            + "update certificate configuration.", 403);
  // get the given certificate config bean
  CertificateConf conf = buildCertificateConf(true);

  // saving the given certificate configuration
  CertConfigDao dao = new CertConfigDao(requestContext, getDaoSettings());
  // The configuration is saved before the conditions are checked. A 400 for a second empty domain
  // therefore comes after saveConfig has already run.
  dao.saveConfig(conf, getOrgId(), connection);

  // prepare and add AutoGenCertCond objects depending on passed params
  saveAutoGenConditions(requestContext, connection);
  }

  //---------------------------------------------------------------------------
  /**
  DELETE request
  */

  @Override
  protected void handleDelete( RequestContext requestContext,
                               Connection con
                             ) throws RestException
  {
  throw methodNotAllowedException();
  }

  //---------------------------------------------------------------------------
  private final CertificateConf buildCertificateConf(boolean withNullAttributes)
  {
  // Organization, user and creation date are always taken from the session and the current time,
  // not from the request.
  CertificateConf conf = new CertificateConf();
  conf.setOrgId(getOrgId());
  conf.setUserId(getLoggedInUserIdId());
  conf.setCreationDate(new Date());
  ArrayList<String> nullAttributes = new ArrayList<>();

  // An absent parameter leaves the short name unset, while a present but blank one marks it for
  // NULL.
  if (hasParameter("orgshortnamelta"))
    {
    String orgShortName = getParameter("orgshortnamelta");
    if (StringUtils.isBlank(orgShortName))
      nullAttributes.add("orgShortNameLTA");
    else
      conf.setOrgShortName(orgShortName);
    }

  // The null markers are attached only when requested and when at least one was collected.
  if (withNullAttributes && !nullAttributes.isEmpty())
    conf.setNullAttributes(nullAttributes.toArray(new String[0]));
  return conf;
  }

  //---------------------------------------------------------------------------
  private final void saveAutoGenConditions( RequestContext requestContext,
                                            Connection      connection
                                          ) throws RestException,
                                                   SQLException,
                                                   ServiceException
  {
  // The request carries conditions as indexed pairs certProfileIdN and emailDomainN, starting at
  // 0.
  Long orgId = getOrgId();
  int i = 0;
  boolean noEMailDomain = false;
  // AutoGenConditions from the GUI are added to this Set to realize equals()
  Set<AutoGenCertCond> autoGenCondSet = new HashSet<>();

  // The loop stops at the first missing profile id. For example, indices 0, 1 and 3 read only 0
  // and 1, so later conditions are ignored.
  for (;;)
    {
    Long certProfileId = getLong("certProfileId" + i);
    if (null == certProfileId)
      break;
    String    eMailDomain = getParameter("emailDomain" + i);
    // A blank domain marks the default condition. The first one sets the flag, and a second one
    // throws 400.
    if (StringUtils.isBlank(eMailDomain))
      {
      if (!noEMailDomain)
        noEMailDomain = true;
      else
        throw new RestException("There can be at most one condition with an empty e-mail "
                                + "domain since this is then the default condition for all "
                                + "users whose e-mail domain does not match a specific "
                                + "condition with a defined e-mail domain.", 400);
      }
    AutoGenCertCond autoGenCond = new AutoGenCertCond();
    autoGenCond.setCertProfileId(certProfileId);
    autoGenCond.setEMailDomain(eMailDomain);
    autoGenCond.setOrgId(orgId);
    // The set also drops duplicate pairs sent under different indices.
    autoGenCondSet.add(autoGenCond);
    i++;
    }

  // init DAO
  AutoGenCertCondDao autoGenDao = new AutoGenCertCondDao(requestContext, getDaoSettings());

  // first check if the list of autoGenCondition should become smaller,
  // and hence, remove some conditions
  AutoGenCertCond searchElem = new AutoGenCertCond();
  searchElem.setOrgId(orgId);
  List<AutoGenCertCond> dbAutoGenCondList = autoGenDao.findList(searchElem, connection);
  // Stored and requested conditions are compared as sets. For example, stored {A,B} and requested
  // {B,C} deletes A, inserts C and leaves B untouched.
  Set<AutoGenCertCond> dbAutoGenCondSet = new HashSet<>(dbAutoGenCondList);
  for (AutoGenCertCond dbAutoGenCond : dbAutoGenCondSet)
    if (!autoGenCondSet.contains(dbAutoGenCond))
      {
      // the condition is no longer in the request,
      // so it must be removed permanently from the database
      long deletedRows;
      try
        {
        deletedRows = autoGenDao.delete(dbAutoGenCond, connection);
        }
      catch (Exception excp)
        {
        Log.error(excp);
        throw new RestException("Could not delete the AutoGenCertCond with certificate profile ID " +
                                dbAutoGenCond.getCertProfileId() + " and e-mail domain '" +
                                dbAutoGenCond.getEMailDomain() + " for orgID" + dbAutoGenCond.getOrgId() + ": " +
                                excp.getMessage(), 500);
        }
      // Each deletion must remove exactly one row, otherwise a 500 is thrown and the remaining
      // conditions are not processed.
      if (1 != deletedRows)
        throw new RestException("The deletion of the AutoGenCertCond with user certificate profile ID " +
                                dbAutoGenCond.getCertProfileId() + " and e-mail domain '" +
                                dbAutoGenCond.getEMailDomain() + " for orgID" + dbAutoGenCond.getOrgId() +
                                " has removed " + deletedRows + " database rows instead of 1.",
                                500);
      }

  // then insert the conditions that are not yet in the database
  if (CollectionHelpers.isNotEmpty(autoGenCondSet))
    for (AutoGenCertCond autoGenCond : autoGenCondSet)
      if (!dbAutoGenCondSet.contains(autoGenCond))
        try
          {
          // An insert failure aborts with 500 after any deletions above have already run.
          autoGenDao.insert(autoGenCond, connection);
          }
        catch (Exception excp)
          {
          Log.error(excp);
          throw new RestException("Could not insert the AutoGenCertCond with user certificate profile ID " +
                                  autoGenCond.getCertProfileId() + " and e-mail domain '" +
                                  autoGenCond.getEMailDomain() + " for orgID" + autoGenCond.getOrgId() + ": " +
                                  excp.getMessage(), 500);
          }
  }

//---------------------------------------------------------------------------
@Override
public StringBuilder getIndexPage()
{
// This resource has no HTML index page, so null is returned.
return null;
}

}
// end of class CertificateConfigRestResource
//-----------------------------------------------------------------------------
