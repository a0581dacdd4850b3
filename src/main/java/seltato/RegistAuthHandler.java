package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

/**
 * REST handler for the registration authorities of the current organization. Every operation
 * checks a permission before touching the database. GET and POST leave their result in data, which
 * createHtml renders.
 */
public class 

RegistAuthHandler extends RestRequestHandler2
{
  // =========================================================================
  // === inherited protected methods =========================================
  // =========================================================================
  
  @Override protected void handleGet(RequestContext requestContext, Connection connection)
  throws SQLException, ServiceException, RestException
  {
    if (getPathParamCount() > 0)
    {
      // The literal "ActiveOnly" is checked before the parameter is parsed as an ID, so it takes
      // precedence, in any letter case.
      if (getPathParam(0).equalsIgnoreCase("ActiveOnly"))
      { // ==> get the list of the active registration authorities.
        data = getRegistrationAuthorityList(true, requestContext, connection);
      }
      else
      { // get the registration authority with the detail information.
        data = getRegistrationAuthorityDetails(getPathParamAsLong(0), requestContext, connection);
      }
    }
    else
    { // get a list of all registration authorities
      data = getRegistrationAuthorityList(false, requestContext, connection);
    }
  }
  // method handleGetRequest(RequestContext, Connection)
  
  
  @Override protected void handlePostOrPut(RequestContext requestContext, Connection connection)
  throws SQLException, ServiceException, RestException
  {
    if (getPathParamCount() > 0)
    { // update an existing registration authority.
      data = updateRegistrationAuthority(getPathParamAsLong(0), requestContext, connection);
    }
    else
    { // create a new registration authority
      data = createRegistrationAuthority(requestContext, connection);
    }
  }
  // method handlePostRequest(RequestContext, Connection)
  
  
  @Override protected void handleDelete(RequestContext requestContext, Connection connection)
  throws RestException
  {
    if (getPathParamCount() > 0)
    { // delete existing registration authority(ies)
      // One path parameter can name several IDs; they are deleted one after another.
      deleteRegistrationAuthorities(getPathParamLongs(0), requestContext, connection);
    }
    else
    {
      // A DELETE without an ID is rejected instead of affecting all authorities.
      throw wrongParameterCountException();
    }
  }
  // method handleDeleteRequest(RequestContext, Connection)


  // =========================================================================
  // === private methods =====================================================
  // =========================================================================

  private final Map<String, Object> updateRegistrationAuthority(
    Long registrationAuthorityId, RequestContext requestContext,
    Connection connection)
  throws RestException, ServiceException, SQLException
  {
    if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority", requestContext, connection))
    {
      throw new RestException("User '"+session.getUserName()+"' is not allowed to update a registration authority.", 403);
    }

    try
    {
      RegistAuthDao registAuthDao =
        new RegistAuthDao(requestContext, getDaoSettings());
      RegistAuth registAuthWhereClause = new RegistAuth();
      registAuthWhereClause.setRegistrationAuthorityId(registrationAuthorityId);
      registAuthWhereClause.setOrgId(getOrgId());
      if (registAuthDao.find(registAuthWhereClause, connection).isEmpty())
      {
        throw new RestException("Registration authority "+registrationAuthorityId+" could not be found.", 404);
      }
      
      // Selects which part of the authority is changed. The comparison ignores case. A missing or
      // unknown value falls through to the final branch, which rewrites the main attributes.
      String updateType = getParameter(new String[]{ "update" });
      if ("status".equalsIgnoreCase(updateType))
      {
        Log.info("Updating the status of registration authority with ID "+registrationAuthorityId+'.');
        
        // Only the exact string "1" enables the authority; any other value, including "true",
        // disables it.
        boolean newStatus = getParameter(new String[]{ "status" }).equals("1");
        RegistAuth registAuthProperties;
        RegistAuth registAuthForDialog =
          registAuthDao.getById(registrationAuthorityId, connection);
        // A missing enabled flag counts as disabled. When the requested status already matches,
        // nothing is written, so the row count check below runs only for an actual change.
        if (newStatus != Boolean.TRUE.equals(registAuthForDialog.getEnabled()))
        {
          // A fresh object holding only the enabled flag, so this update carries no other
          // attribute values.
          registAuthProperties = new RegistAuth();
          registAuthProperties.setEnabled(Boolean.valueOf(newStatus));
          long rowCount =
            registAuthDao.update(registAuthProperties, registAuthWhereClause,
                                     connection);
          // The where clause selects by the authority ID and organization, so exactly one row is expected;
          // zero means the ID does not exist.
          if (1L != rowCount)
          { // if not exactly 1 record has been updated.
            throw new RestException("The database update of the status of registration authority "+registrationAuthorityId+" has changed "+rowCount+" database rows instead of 1.", 500);
          }
        }
      }
      else if ("certprofiles".equalsIgnoreCase(updateType))
      {
        Log.info("Updating the list of certificate profiles assigned to the registration authority with ID "+registrationAuthorityId+'.');
        
        List<RegAuthCrtProf> assignedCertProfiles = new ArrayList<RegAuthCrtProf>();
        // In this case list of changed attributes does not contain null attributes which must be set to null in the database (is always empty).
        createRegistAuthFromRequestData(true, new LinkedList<String>(), null, assignedCertProfiles, null, null);
        RegAuthProfileMapper profileMapper =
          new RegAuthProfileMapper( requestContext, getDaoSettings());
        RegAuthCrtProf regAuthCrtProfWhereClause = new RegAuthCrtProf();
        regAuthCrtProfWhereClause.setRegistrationAuthorityId(registrationAuthorityId);
        // This replaces the whole set. Every existing certificate-profile link of this authority
        // is deleted, and only the IDs sent in "certprofileids" are inserted again. A request
        // where that list is missing or empty therefore removes all assignments.
        profileMapper.delete(regAuthCrtProfWhereClause, connection);
        if (!assignedCertProfiles.isEmpty())
        {
          for (RegAuthCrtProf regAuthCrtProf : assignedCertProfiles)
          {
            // Link objects built from the request carry only the profile ID; the authority ID is
            // taken from the path here.
            regAuthCrtProf.setRegistrationAuthorityId(registrationAuthorityId);
          }
          profileMapper.insertAll(assignedCertProfiles, connection);
        }
      }
      else if ("smartcardprofiles".equalsIgnoreCase(updateType))
      {
        Log.info("Updating the list of smartcard profiles assigned to the registration authority with ID "+registrationAuthorityId+'.');
        
        List<RegASmartCrdProf> assignedSmartcardProfiles =
          new ArrayList<RegASmartCrdProf>();
        // In this case list of changed attributes does not contain null attributes which must be set to null in the database (is always empty).
        createRegistAuthFromRequestData(true, new LinkedList<String>(), null, null, assignedSmartcardProfiles, null);
        RegASmartCrdProfDao profileMapper =
          new RegASmartCrdProfDao( requestContext, getDaoSettings());
        RegASmartCrdProf regASmartCrdProfWhereClause =
          new RegASmartCrdProf();
        regASmartCrdProfWhereClause.setRegistrationAuthorityId(registrationAuthorityId);
        // Same replace-all as for certificate profiles: an absent or empty "smartcardprofileids"
        // list clears all smartcard profile assignments.
        profileMapper.delete(regASmartCrdProfWhereClause, connection);
        if (!assignedSmartcardProfiles.isEmpty())
        {
          for (RegASmartCrdProf regASmartCrdProf : assignedSmartcardProfiles)
          {
            regASmartCrdProf.setRegistrationAuthorityId(registrationAuthorityId);
          }
          profileMapper.insertAll(assignedSmartcardProfiles, connection);
        }
      }
      else if ("extldapdirs".equalsIgnoreCase(updateType))
      {
        Log.info("Updating the list of external LDAP directories assigned to the registration authority with ID "+registrationAuthorityId+'.');
        
        List<RegAuthExtLdapDr> ldapDirs = new ArrayList<RegAuthExtLdapDr>();
        // In this case list of changed attributes does not contain null attributes which must be set to null in the database (is always empty).
        createRegistAuthFromRequestData(true, new LinkedList<String>(), ldapDirs, null, null, null);
        RegAuthExtLdapDrDao ldapDrMapper = new 
          RegAuthExtLdapDrDao(requestContext, getDaoSettings());
        RegAuthExtLdapDr regAuthExtLdapDrWhereClause =
          new RegAuthExtLdapDr();
        regAuthExtLdapDrWhereClause.setRegistrationAuthorityId(registrationAuthorityId);
        // Same replace-all: an absent or empty "extldapdirids" list clears all external LDAP
        // directory assignments.
        ldapDrMapper.delete(regAuthExtLdapDrWhereClause, connection);
        if (!ldapDirs.isEmpty())
        {
          for (RegAuthExtLdapDr regAuthExtLdapDr : ldapDirs)
          {
            regAuthExtLdapDr.setRegistrationAuthorityId(registrationAuthorityId);
          }
          ldapDrMapper.insertAll(ldapDirs, connection);
        }
      }
      else if ("genericgroups".equalsIgnoreCase(updateType))
      {
        Log.info("Updating the list of usergroups for whose members the registration authority "+
              "with ID "+registrationAuthorityId+" may issue certificates.");
        
        // An absent or empty "genericgroupids" list leaves the authority with no user groups after
        // the delete below.
        List<RegAuthForUsrGrp> userGroups = new ArrayList<RegAuthForUsrGrp>();
        // In this case list of changed attributes does not contain null attributes which must be set to null in the database (is always empty).
        createRegistAuthFromRequestData(true, new LinkedList<String>(), null, null, null, userGroups);
        RegAuthUserGroupService userGroupService =
          new RegAuthUserGroupService(requestContext, getDaoSettings());
        // 1. Delete all user groups of the given registration authority
        //    (they will be re-created in the next step).
        RegAuthForUsrGrp regAuthForUsrGrpDeleteCondition =
          new RegAuthForUsrGrp();
        regAuthForUsrGrpDeleteCondition.setRegistrationAuthorityId(registrationAuthorityId);
        userGroupService.delete(regAuthForUsrGrpDeleteCondition, connection);
        // 2. Re-create all given user groups.
        if (!userGroups.isEmpty())
        {
          for (RegAuthForUsrGrp regAuthForUsrGrp : userGroups)
          {
            regAuthForUsrGrp.setRegistrationAuthorityId(registrationAuthorityId);
          }
          userGroupService.insertAll(userGroups, connection);
        }
      }
      else
      { // Update a general attribute of the registration authority.
        Log.info("Updating the main attributes of the registration authority with ID "+registrationAuthorityId+'.');
        List<String> changedAttributes = new LinkedList<String>();
        RegistAuth registAuthProperties =
          createRegistAuthFromRequestData(true, changedAttributes, new ArrayList<RegAuthExtLdapDr>(),
                          new ArrayList<RegAuthCrtProf>(), null, null);
        // On update, the names of nullable attributes missing from the request are collected here.
        // They become the null-attribute list, so those columns are cleared rather than left
        // unchanged. Example: a request without "debtornumber" and "emailgroupid" yields the list
        // debtorNumber, emailgroupid. Organization and enabled flag are not set on update, so this
        // branch does not change them.
        if (!changedAttributes.isEmpty())
        { // in this attribute record the list of changed attributes which are
          // set to NULL in the database.
          registAuthProperties.setNullAttributes(changedAttributes.toArray(new String[0]));
        }
        
        long rowCount =
          registAuthDao.update(registAuthProperties, registAuthWhereClause,
                                   connection);
        if (1L != rowCount)
        { // if not exactly 1 record has been updated.
          throw new RestException("The database update of registration authority "+registrationAuthorityId+" has changed "+rowCount+" database rows instead of 1.", 500);
        }
      }
    }
    catch(DatabaseException dbException)
    {
      Log.error(dbException);
      throw new RestException("A certificate profiles shall be updated but a database error occured: "+dbException.getMessage(), 500);
    }

    // The response is read back from the database after the change, so it shows the stored values
    // rather than the request data.
    return getRegistrationAuthorityDetails(registrationAuthorityId, requestContext, connection);
  }
  // method updateRegistrationAuthority(Long,RequestContext,Connection)
  

  private final Map<String, Object> createRegistrationAuthority(
    RequestContext requestContext, Connection connection)
  throws RestException
  {
    if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority", requestContext, connection))
    {
      throw new RestException("User '"+session.getUserName()+"' is not allowed to create a registration authority.", 403);
    }

    List<String> changedAttributes = new LinkedList<String>();
    List<RegAuthExtLdapDr> regAuthExtLdapDrs =
      new ArrayList<RegAuthExtLdapDr>();
    List<RegAuthCrtProf> assignedCertProfiles =
      new ArrayList<RegAuthCrtProf>();
    // With update false, the new authority belongs to the current organization and starts enabled.
    // The changed-attribute list stays empty. Smartcard profiles and generic user groups are not
    // read on creation.
    RegistAuth registAuthProperties =
      createRegistAuthFromRequestData(false, changedAttributes,
                      regAuthExtLdapDrs, assignedCertProfiles, 
                      null, null);
    Log.info("Creating the registration authority '"+registAuthProperties.getName()+"'.");
    RegistAuthDao registAuthDao =
      new RegistAuthDao(requestContext, getDaoSettings());
    RegAuthExtLdapDrDao ldapDrMapper =
      new RegAuthExtLdapDrDao( requestContext, getDaoSettings());
    RegAuthProfileMapper profileMapper =
      new RegAuthProfileMapper( requestContext, getDaoSettings());
    try
    {
      // The authority row is inserted first because its ID is read back from this same object
      // afterwards and copied into every certificate-profile and LDAP-directory link. Writing the
      // links earlier would leave them without an authority ID.
      registAuthDao.insert(registAuthProperties, connection);
      
      // register the certificate profiles.
      Long regAuthId = registAuthProperties.getRegistrationAuthorityId();
      if (!assignedCertProfiles.isEmpty())
      {
        for (RegAuthCrtProf regAuthCrtProf : assignedCertProfiles)
        {
          regAuthCrtProf.setRegistrationAuthorityId(regAuthId);
        }
        profileMapper.insertAll(assignedCertProfiles, connection);
      }
      
      // register the external LDAP directories.
      if (!regAuthExtLdapDrs.isEmpty())
      {
        for (RegAuthExtLdapDr regAuthExtLdapDr : regAuthExtLdapDrs)
        {
          regAuthExtLdapDr.setRegistrationAuthorityId(regAuthId);
        }
        ldapDrMapper.insertAll(regAuthExtLdapDrs, connection);
      }
    }
    catch (Exception e)
    {
      Log.error(e);
      // Any failure of the inserts, database or otherwise, is reported as status 400 with the
      // underlying message.
      throw new RestException("Registration authority could not be created: "+e.getMessage(), 400);
    }
    
    // Built from the in-memory objects rather than re-read, so the result holds exactly the links
    // written here.
    return toMap(registAuthProperties, regAuthExtLdapDrs, assignedCertProfiles);
  }
  // method createRegistrationAuthority(RequestContext, Connection)
  

  private final void deleteRegistrationAuthorities(
    Long[] registrationAuthorityIds, RequestContext requestContext,
    Connection connection)
  throws RestException
  {
    if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority", requestContext, connection))
    {
      throw new RestException("User '"+session.getUserName()+"' is not allowed to delete a registration authority.", 403);
    }
    // A null ID array returns silently, but only after the authorization check has passed.
    if (null == registrationAuthorityIds) return;
    
    RegistAuthDao registAuthDao =
      new RegistAuthDao(requestContext, getDaoSettings());
    RegAuthExtLdapDrDao ldapDrMapper =
      new RegAuthExtLdapDrDao( requestContext, getDaoSettings());
    RegAuthProfileMapper profileMapper =
      new RegAuthProfileMapper( requestContext, getDaoSettings());

    // Each ID is handled in turn. The first failure ends the loop, and the deletions for earlier
    // IDs have already been issued on the connection.
    for (Long registAuthId : registrationAuthorityIds)
    {
      Log.info("Deleting registration authority "+registAuthId+".");
      long rowCount;
      try
      {
        // 1. delete the assigned certificate profiles.
        RegAuthCrtProf regAuthCrtProfWhereClause = new RegAuthCrtProf();
        regAuthCrtProfWhereClause.setRegistrationAuthorityId(registAuthId);
        profileMapper.delete(regAuthCrtProfWhereClause, connection);
        
        // 2. delete the assigned external LDAP directories.
        RegAuthExtLdapDr regAuthExtLdapDrWhereClause = new RegAuthExtLdapDr();
        regAuthExtLdapDrWhereClause.setRegistrationAuthorityId(registAuthId);
        ldapDrMapper.delete(regAuthExtLdapDrWhereClause, connection);

        // 3. delete the assigned smartcard profiles.
        RegASmartCrdProf regASmartCrdProfWhereClause = new RegASmartCrdProf();
        regASmartCrdProfWhereClause.setRegistrationAuthorityId(registAuthId);
        new RegASmartCrdProfDao(requestContext, getDaoSettings()).delete(regASmartCrdProfWhereClause, connection);

        // 4. delete the assigned user groups.
        RegAuthForUsrGrp regAuthForUsrGrpWhereClause = new RegAuthForUsrGrp();
        regAuthForUsrGrpWhereClause.setRegistrationAuthorityId(registAuthId);
        new RegAuthUserGroupService(requestContext, getDaoSettings()).delete(regAuthForUsrGrpWhereClause, connection);

        // 5. finally delete the registration authority itself.
        RegistAuth registAuthWhereClause = new RegistAuth();
        registAuthWhereClause.setRegistrationAuthorityId(registAuthId);
        registAuthWhereClause.setOrgId(getOrgId());
        rowCount = registAuthDao.delete(registAuthWhereClause, connection);
      }
      catch(Exception e)
      {
        Log.error(e);
        throw new RestException("registration authority "+registAuthId+" cannot be deleted: "+e.getMessage(), 500, e);
      }
      
      // The row count is checked outside the try block so that this exception is not caught and
      // rewrapped by the generic catch above. Zero rows means no authority of this organization
      // had this ID. The loop stops here, and later IDs in the array are not deleted.
      if (1L != rowCount)
      { // if not exactly 1 record has been deleted.
        throw new RestException("The deletion of registration authority "+registAuthId+" has removed "+rowCount+" database rows instead of 1.", 500);
      }
    }
  }
  // method deleteRegistrationAuthorities(Long[], RequestContext, Connection)
  

  private final Map<String, Object> getRegistrationAuthorityDetails(
    Long registrationAuthorityId, RequestContext requestContext,
    Connection connection)
  throws RestException, SQLException, ServiceException
  {
    if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails", requestContext, connection))
    {
      throw new RestException("User '"+session.getUserName()+"' is not allowed to get the details of a registration authority.", 403);
    }
    // The detail view accepts exactly one path parameter; more is rejected as an invalid request.
    if (getPathParamCount()>1) throw wrongParameterCountException();
    
    RegistAuthDao registAuthDao =
      new RegistAuthDao(requestContext, getDaoSettings());
    RegistAuth regAuth;
    // Any failure of the lookup, not only a missing row, is reported as 404.
    try
    {
      regAuth =
        registAuthDao.getById(registrationAuthorityId, connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("RegistAuth with ID " + registrationAuthorityId + " could not be found",
                              404);
    }
    
    RegAuthProfileMapper profileMapper =
      new RegAuthProfileMapper(requestContext, getDaoSettings());
    RegAuthCrtProf regAuthCrtProfWhereClause = new RegAuthCrtProf();
    regAuthCrtProfWhereClause.setRegistrationAuthorityId(registrationAuthorityId);
    // These raw link rows feed the base map; the fully filled profiles are fetched separately
    // further down.
    List<RegAuthCrtProf> assignedProfiles; 
    try
    {
      assignedProfiles =
        profileMapper.find(regAuthCrtProfWhereClause, connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("Assigned certificate profiles of the registration authority with ID " + registrationAuthorityId + " could not be found",
                              404);
    }
    
    RegAuthExtLdapDrDao ldapDrMapper =
      new RegAuthExtLdapDrDao( requestContext, getDaoSettings());
    RegAuthExtLdapDr regAuthExtLdapDrWhereClause = new RegAuthExtLdapDr();
    regAuthExtLdapDrWhereClause.setRegistrationAuthorityId(registrationAuthorityId);
    List<RegAuthExtLdapDr> assignedExtLdapDirs; 
    try
    {
      assignedExtLdapDirs =
        ldapDrMapper.find(regAuthExtLdapDrWhereClause, connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("Assigned LDAP directories of the registration authority with ID " + registrationAuthorityId + " could not be found",
                              404);
    }

    Map<String, Object> resultRegAuth =
      toMap(regAuth, assignedExtLdapDirs, assignedProfiles);

    // get the name of the administrator user group assigned to the registration authority.
    resultRegAuth.put("adminusergroupname",
      new UserGroupDao(requestContext, getDaoSettings()).getUserGroup(regAuth.getAdminUserGroupId(), getOrgId(), connection).getName());
    
    // get the assigned user groups
    RegAuthUserGroupService userGroupService =
      new RegAuthUserGroupService(requestContext, getDaoSettings());
    List<GenericUserGroup> userGroups;
    try
    {
      userGroups = userGroupService.getGenericUserGroups(registrationAuthorityId, getOrgId(),
                                                connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("Assigned generic user groups of the registration authority with ID " + registrationAuthorityId + " could not be found",
                              404);
    }
    
    GenericUserGroupDao genericUserGroupDao =
      new GenericUserGroupDao(requestContext, getDaoSettings());
    if (!userGroups.isEmpty())
    {
      Map<String, Object> mappedUserGroups = new HashMap<String, Object>();
      for (GenericUserGroup userGroup : userGroups)
      { // For each returned user group...
        // Every assigned group must belong to the caller's organization. A single mismatch fails
        // the whole request as a server error instead of being skipped.
        if (!userGroup.getOrgId().equals(getOrgId()))
        { // Internal error! A returned user group belongs to a different organization than the current one.
          throw serverErrorException("Cannot get the details of the registration authority "+registrationAuthorityId+" as it is linked to the generic group "+userGroup.getGenericUserGroupId()+" of a different org.");
        }
        Map<String, Object> userGroupResult =
          toMap(userGroup, genericUserGroupDao, connection);
        
        // Keyed by the group ID as text.
        mappedUserGroups.put(userGroup.getGenericUserGroupId().toString(), userGroupResult);
      }
      resultRegAuth.put("mappedforusergroups", mappedUserGroups);
    }
    else
    {
      // With no groups the key is present with a null value, not an empty map. The same holds for
      // the other mapped lists below.
      resultRegAuth.put("mappedforusergroups", null);
    }
      
    // get the list of assigned external LDAP directories
    List<ExtLdapDir> filledExtLdapDirs;
    try
    {
      // returns filled object
      filledExtLdapDirs =
        ldapDrMapper.getAssignedExtLdapDirs(registrationAuthorityId, getOrgId(), connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("Assigned external LDAP directories of the registration authority with ID " + registrationAuthorityId + " could not be found",
                              404);
    }

    if (CollectionHelpers.isNotEmpty(filledExtLdapDirs))
    {
      Map<String, Object> mappedExtLdapDirs = new HashMap<String, Object>();
      for (ExtLdapDir extLdapDir : filledExtLdapDirs)
      {
        Map<String, Object> extLdapResult = toMap(extLdapDir);

        // Keyed by directory name, so two directories with the same name leave only the last one
        // in the map.
        mappedExtLdapDirs.put(extLdapDir.getName(), extLdapResult);
      }
      resultRegAuth.put("mappedextldapdirs", mappedExtLdapDirs);
    }
    else
    { // no external LDAP directory assigned to the registration authority.
      resultRegAuth.put("mappedextldapdirs", null);
    }

    // get the list of assigned certificate profiles
    List<CertProfile> filledCertProfiles;
    try
    { // returns filled objects
      filledCertProfiles = profileMapper.getMappedCertProfiles(registrationAuthorityId, getOrgId(), connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("Assigned certificate profiles of the registration authority with ID " + registrationAuthorityId + " could not be found",
                              404);
    }

    if (CollectionHelpers.isNotEmpty(filledCertProfiles))
    {
      Map<String, Object> mappedCertProfiles = new HashMap<String, Object>();
      for (CertProfile certProfile : filledCertProfiles)
      {
        // certProfile contains all the properties
        Map<String, Object> certProfileResult = toMap(certProfile, null);

        // Keyed by profile name; profiles sharing a name overwrite each other here.
        mappedCertProfiles.put(certProfile.getName(), certProfileResult);
      }
      resultRegAuth.put("mappedcertprofiles", mappedCertProfiles);
    }
    else
    { // no certificate profile assigned to the registration authority.
      resultRegAuth.put("mappedcertprofiles", null);
    }
    
    // get the list of assigned smartcard profiles
    List<SmartcardProfile> filledSmartcardProfiles;
    try
    {
      // returns filled objects
      filledSmartcardProfiles = profileMapper.getMappedSmartcardProfiles(registrationAuthorityId, getOrgId(), connection);
    }
    catch
    (Exception e)
    {
      Log.error(e);
      throw new RestException("Assigned smartcard profiles of the registration authority with ID " + registrationAuthorityId + " could not be found",
                              404);
    }
    
    if (CollectionHelpers.isNotEmpty(filledSmartcardProfiles))
    {
      Map<String, Object> mappedSmartcardProfiles = new HashMap<String, Object>();
      for (SmartcardProfile smartcardProfile : filledSmartcardProfiles)
      {
        // smartcardProfile contains all the properties
        Map<String, Object> smartcardProfileResult = toMap(smartcardProfile);

        // Keyed by profile name; profiles sharing a name overwrite each other here.
        mappedSmartcardProfiles.put(smartcardProfile.getName(), smartcardProfileResult); 
      }
      resultRegAuth.put("mappedsmartcardprofiles", mappedSmartcardProfiles);
    }
    else
    { // no smartcard profiles assigned to the registration authority.
      resultRegAuth.put("mappedsmartcardprofiles", null);
    }
    
    // Get the name of the email group.
    EMailGroupManager eMailGroupManager = new EMailGroupManager(requestContext, getDaoSettings());
    Long eMailGroupId = regAuth.getEMailGroupId();
    String eMailGroupName;
    // The e-mail group is optional; without an ID the reported name is null.
    if (null!=eMailGroupId)
    {
      eMailGroupName =
        eMailGroupManager.getEmailGroup(eMailGroupId, getOrgId(), connection).getName();
    }
    else
    {
      eMailGroupName = null;
    }
    resultRegAuth.put("emailgroupname", eMailGroupName);
      
    return resultRegAuth;
  }
  // method getRegistrationAuthorityDetails(Long,RequestContext,Connection)
  
  
  /**
   * Returns a map which provides information about the registration
   * authorities of the current organization. The map key is the ID of the
   * registration authority.
   *
   * @param   activeOnly        When <code>true</code>, only the active
   *                            registration authorities are provided. When
   *                            <code>false</code> all of them are returned.
   * @param   connection        Database connection object.
   * @return Map which provides information about the registration authorities.
   * @throws  SQLException      In case of a database error.
   * @throws  RestException     When the user is not allowed to get the list.
   */
  private final Map<String, Object> getRegistrationAuthorityList(
    boolean activeOnly, RequestContext requestContext,
    Connection connection)
  throws SQLException, RestException
  {
    if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList", requestContext, connection))
    {
      throw new RestException("User '"+session.getUserName()+"' is not allowed to get the list of registration authorities.", 403);
    }
    
    long startMillis = System.currentTimeMillis();
    Log.info("Get all registration authorities.");

    Map<String, Object> registrationAuthorityList =
      new HashMap<String, Object>();
    
    RegistAuthDao registrationAuthorityDao =
      new RegistAuthDao(requestContext, getDaoSettings());
    // Search for all existing registration authorities for the organization.
    RegistAuth registAuthForSearch = new RegistAuth();
    // The search is restricted to the current organization. The enabled filter is added only for
    // the active-only view.
    registAuthForSearch.setOrgId(getOrgId());
    if (activeOnly)
    { // provide only active registration authorities
      registAuthForSearch.setEnabled(Boolean.TRUE);
    }
    List<RegistAuth> registAuthList =
      registrationAuthorityDao.find(registAuthForSearch,
                                       connection);
    
    // Convert the POJOs to a map of maps for the list view.
    for (RegistAuth registAuthFromList : registAuthList)
    {
      Map<String, Object> resultRegAuth =
        toMap(registAuthFromList, null, null);
      // Keyed by the authority ID as a string.
      registrationAuthorityList.put(String.valueOf(registAuthFromList.getRegistrationAuthorityId()), resultRegAuth);
    }
    
    // show a kind of statistic and return list.
    long stopMillis = System.currentTimeMillis();
    // The elapsed time is used only for the log line.
    long milsecs = stopMillis - startMillis;
    Log.info("Registration authority list (REST '"+getRestPath()+"') in "+milsecs+" milliseconds generated.");

    return registrationAuthorityList;
  }
  // method getRegistrationAuthorityList(boolean, RequestContext, Connection)


  /**
   * Creates the POJO {@link RegistAuth} from the request data. Optionally it
   * creates the list objects of the assigned items.
   * Depending on the given parameter <code>update</code>, the POJOs are created
   * for an update or an insert operation.
   * 
   * @param   update  Are the created POJOs used to update a database record or
   *                  to insert them into the database?
   * @param   changedStringAttributes   Attributes which are null or empty.
   *                                    Must not be <code>null</code>.
   * @param   extLdapDirs     List where to store the POJOs for external LDAP
   *                          directories. When this object is <code>null</code>
   *                          nothing is stored into it.
   * @param   certProfiles      List where to store the POJOs for certificate
   *                            profiles. When this object is <code>null</code>
   *                            nothing is stored into it.
   * @param   smartcardProfiles List where to store the POJOs for smartcard
   *                            profiles. When this object is <code>null</code>
   *                            nothing is stored into it.
   * @param   userGroups        List where to store the POJOs for generic user
   *                            groups. When this object is <code>null</code>
   *                            nothing is stored into it.
   * @return  POJO of the registration authority.
   */
  private final RegistAuth createRegistAuthFromRequestData( boolean update,
    List<String> changedStringAttributes,
    List<RegAuthExtLdapDr> extLdapDirs,
    List<RegAuthCrtProf> certProfiles,
    List<RegASmartCrdProf> smartcardProfiles,
    List<RegAuthForUsrGrp> userGroups)
  {
    // The caller's list is filled in place, so it must be supplied even when its contents are not
    // needed.
    Objects.requireNonNull(changedStringAttributes, "createRegistAuthFromRequestData() nullAttributes is null.");
    
    RegistAuth result = new RegistAuth();

    // not all fields shall be updated in database.
    if (!update)
    { // when a new registration authority shall be created.
      // Register the authority to the current organization.
      result.setOrgId(getOrgId());
      // Set automatically the new registration authority to status active.
      result.setEnabled(Boolean.TRUE);
    }
    // else field 'activeIndicator' shall not be updated in database.
    
    // copy general properties where data type is String or numeric.
    result.setName(getParameter(new String[]{ "name" }));
    // A missing admin user group ID is not added to the null-attribute list.
    result.setAdminUserGroupId(getLong(new String[]{ "adminusergroupid" }));
    
    String debtorNumber = getParameter(new String[]{ "debtornumber" });
    // A missing value is recorded only on update; on insert the field simply stays null.
    if (update && null==debtorNumber)
    {
      // These strings are the attribute names that the caller hands to setNullAttributes.
      changedStringAttributes.add("debtorNumber");
    }
    result.setDebtorNumber(debtorNumber);

    String adminEMailAddr = getParameter(new String[]{ "adminemailaddr" });
    if (update && null==adminEMailAddr)
    {
      changedStringAttributes.add("adminEMailAddr");
    }
    result.setAdminEMailAddr(adminEMailAddr);
    
    // fill the authority assigned external LDAP directories list.
    if (null!=extLdapDirs)
    {
      // Each ID becomes a link object without an authority ID; a missing or empty list adds
      // nothing. The caller sets the authority ID before inserting.
      List<Long> extLdapDirIds = getLongList("extldapdirids");
      if (CollectionHelpers.isNotEmpty(extLdapDirIds))
      {
        for (Long extLdapDirId : extLdapDirIds)
        {
          RegAuthExtLdapDr regAuthExtLdapDr =
            new RegAuthExtLdapDr();
          regAuthExtLdapDr.setExtLdapDirId(extLdapDirId);
          extLdapDirs.add(regAuthExtLdapDr);
        }
      }
    }
    // else not shall fill the assigned LDAP directories.

    // fill the assigned certificate profile list.
    if (null!=certProfiles)
    {
      List<Long> certProfileIds = getLongList("certprofileids");
      if (CollectionHelpers.isNotEmpty(certProfileIds))
      {
        for (Long certProfileId : certProfileIds)
        {
          RegAuthCrtProf regAuthCrtProf = new RegAuthCrtProf();
          regAuthCrtProf.setCertProfileId(certProfileId);
          certProfiles.add(regAuthCrtProf);
        }
      }
    }
    // else not shall fill the certificate profiles.
    
    // fill the assigned smartcard profile list.
    if (null!=smartcardProfiles)
    {
      List<Long> smartcardProfileIds = getLongList("smartcardprofileids");
      if (CollectionHelpers.isNotEmpty(smartcardProfileIds))
      {
        for (Long smartcardProfileId : smartcardProfileIds)
        {
          RegASmartCrdProf regASmartCrdProf = new RegASmartCrdProf();
          regASmartCrdProf.setSmartcardProfileId(smartcardProfileId);
          smartcardProfiles.add(regASmartCrdProf);
        }
      }
    }
    // else not shall fill the smartcard profiles.
    
    // fill the assigned user group list.
    if (null!=userGroups)
    {
      List<Long> userGroupIds = getLongList("genericgroupids");
      if (CollectionHelpers.isNotEmpty(userGroupIds))
      {
        for (Long userGroupId : userGroupIds)
        {
          RegAuthForUsrGrp regAuthForUsrGrp = new RegAuthForUsrGrp();
          regAuthForUsrGrp.setGenericUserGroupId(userGroupId);
          userGroups.add(regAuthForUsrGrp);
        }
      }
    }
    // else not shall fill the generic user groups.

    // the following arguments must be set always in the wrapper object, as NULL shall be stored in the database.
    Long eMailGroupId = getLong(new String [] {"emailgroupid"});
    // The e-mail group ID is set even when null, and on update a missing ID clears the stored
    // group.
    if (update && null==eMailGroupId) { changedStringAttributes.add("emailgroupid"); }
    result.setEMailGroupId(eMailGroupId);
    
    return result;
  }
  // method createRegistAuthFromRequestData(boolean, List<String>, List<RegAuthExtLdapDr>, List<RegAuthCrtProf>, List<RegASmartCrdProf>, List<RegAuthForUsrGrp>)

  
  @Override
  public StringBuilder getIndexPage()
  {
    // With an ID path parameter, the dialog shows the authority already loaded into data. Otherwise,
    // the blank creation dialog is built.
    if
    (getPathParamCount() > 0 && !getPathParam(0).equalsIgnoreCase("ActiveOnly"))
    { // ==> either update a registration authority or really show the
      // specified registration authority.
      return createRegistrationAuthorityDetailsDialog();
    }
    else
    { // ==> show the dialog for registration authority creation.
      return createBlankRegistrationAuthorityDetailsDialog();
    }
  }
  // method createHtml()


  /**
   * Creates the HTML list of the smartcard profiles in the given map.
   * 
   * @param smartcardProfiles   Map with the smartcard profiles to be listed.
   * @return HTML code of the smartcard profile list.
   */
  protected StringBuilder createSmartcardProfileList(Map<String, Object> smartcardProfiles)
  {
    StringBuilder result =
      loadPattern("pattern/pattern_details_regauth_smartcardprofile_list.html");
    // The create flag passed to renderDataItems is fixed to false for this list.
    boolean createEnabled = false;
    
    result.append(buildOverviewList(smartcardProfiles, "smartcardprofile-short", createEnabled));
    
    result.append(loadPattern("pattern/pattern_details_regauth_smartcardprofile_list_end.html"));

    return result;
  }
  // method createSmartcardProfileList(Map<String, Object>).


  @Override protected Set<Integer> getAllowedRequestTypes()
  { return ROLES_1345; }


  
  // =========================================================================
  // === private methods =====================================================
  // =========================================================================

  /**
   * Creates the HTML fragment to create a new registration authority and
   * returns it.
   * 
   * @return HTML code of the dialog.
   */
  private final StringBuilder createBlankRegistrationAuthorityDetailsDialog()
  {
    StringBuilder result
      = loadPattern("pattern/pattern_registauth_dialog_create_update.html");

    // fill the dialog with NULL values.
    result.append(buildOverviewList(data, "registauth", true));
    
    return result;
  }
  // method createBlankRegistrationAuthorityDetailsDialog()


  /**
   * Creates the HTML fragment to view/edit the specified registration
   * authority and returns it. The data map contains the registration
   * authority  details.
   * 
   * @return StringBuilder object which contains the created HTML formatted
   * details.
   */
  @SuppressWarnings({ "unchecked", "null" })
  private final StringBuilder createRegistrationAuthorityDetailsDialog()
  {
    StringBuilder result =
      loadPattern("pattern/pattern_registauth_dialog_create_update.html");
    result.append(loadPattern("pattern/pattern_registauth_details.html"));
    // Write the data attributes of the registration authority into "result".
    StringUtils.fillPlaceholders(result, toTemplateParams(data));
    
    // write the certificate profiles into "result".
    StringBuilder certProfiles =
      buildCertProfilesList((Map<String, Object>)data.get("mappedcertprofiles"));
    // One map is reused. It is cleared before each later replacement, so each pass substitutes
    // only its own placeholder.
    Map<String, String> searchReplaceMap = new HashMap<>();
    searchReplaceMap.put("%certprofilesitem%", certProfiles.toString());
    StringUtils.replacePlaceholders(result, searchReplaceMap, false);
    
    // write the assigned smartcard profiles into "result".
    StringBuilder smartcardProfiles =
                    createSmartcardProfileList((Map<String, Object>)data.get("mappedsmartcardprofiles"));
    searchReplaceMap.clear();
    searchReplaceMap.put("%smartcardprofilesitem%", smartcardProfiles.toString());
    StringUtils.replacePlaceholders(result, searchReplaceMap, false);
    
    // write the assigned external LDAP Directories into "result".
    StringBuilder extLdapDirs =
      buildExtLdapDirsList((Map<String, Object>) data.get("mappedextldapdirs"));
    searchReplaceMap.clear();
    searchReplaceMap.put("%extldapdirsitem%", extLdapDirs.toString());
    StringUtils.replacePlaceholders(result, searchReplaceMap, false);
    
    // write the assigned user groups into "result".
    StringBuilder userGroups =
      buildGenericGroupsList((Map<String, Object>)data.get("mappedforusergroups"));
    searchReplaceMap.clear();
    searchReplaceMap.put("%genUserGroupListHeader%",
                         translate("10000234"));
    searchReplaceMap.put("%assignGenUserGroupHeader%",
                         translate("10000235"));
    // The header texts go into the user-group fragment before that fragment is inserted into the
    // result, so those placeholders never reach the result itself.
    StringUtils.replacePlaceholders(userGroups, searchReplaceMap, false);
    searchReplaceMap.clear();
    searchReplaceMap.put("%forusergroupsitem%", userGroups.toString());
    StringUtils.replacePlaceholders(result, searchReplaceMap, false);
    
    return result;
  }
  // method createRegistrationAuthorityDetailsDialog()

}
// class RegistAuthHandler
