/*
 * Combines the directory services of one organisation behind the single Directory interface,
 * sending each query either to the matching backend or to every active one in turn. load reads the
 * services once and indexes them by normalized base DN and by domain SID. forContext and clone
 * then make per-request copies whose enabled list starts empty. That list is filled by
 * activateType or activateTypeFor, or else by activateAll on first use. applyContext pushes the
 * cache and session onto the enabled clones whenever either changes. rebuildHierarchyFor builds
 * the group tree and the process-name-to-groups map that isAllowedForDataProcess reads, so until
 * it runs no data process is granted.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.OrgProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Aggregates all {@link Directory} services of an organisation.
 * <strong>Note:</strong> This class is stateful!
 * 
 */
public class DirectoryServices extends AbstractDirectoryService
{
  /**
   * Every service loaded by initServices. Instances made by clone share these objects, and
   * activateAll and activateTypeFor clone from them.
   */
  private List<Directory> services;
  /**
   * Per-instance clones that queries actually go to. It is read only through getActiveServices,
   * which fills it with all services if no activate method has run.
   */
  private List<Directory> enabledServices;
  /**
   * Domain SID to the service whose base DN has that SID, filled in initServices. A service whose
   * SID lookup returns null gets no entry.
   */
  private Map<String, Directory> servicesBySid;
  
  /**
   * Maps the normalized default domain of each directory service to that service.
   */
  private Map<String, Directory> servicesByDomain;
  
  /**
   * Maps the domain part of e-mail addresses to the Directory service that provides
   * the users of that domain.
   */
  private Map<String, Directory> servicesByEmailDomain;
  
  /**
   * Session handed to each enabled AzureAdDirectoryService by applyContext. It is null for
   * instances made by load.
   */
  private SessionHolder context;
  /**
   * Data process name to every group granted that process directly or through a descendant group.
   * It is rebuilt from scratch by rebuildHierarchyFor and read by isAllowedForDataProcess.
   */
  private Map<String, Set<DirectoryUser>> dataProcessToGroups;
  
  /**
   * Maps {@link DirectoryUser#getExternalId()} to {@link DirectoryUser} instances.
   */
  Map<Long, DirectoryUser> groupsById;
  
  /**
   * False until activateTypeFor or activateAll runs. After that getActiveServices stops calling
   * activateAll, so activating one type limits queries to that type.
   */
  private boolean activeServicesLoaded;
  
  /**
   * Builds the shared instance without session, cache or enabled services; those are set per
   * request on clones.
   */
  public static DirectoryServices load(Long orgId, Connection con) throws ServiceException
  {
    return new DirectoryServices(null, orgId).initServices(con);
  }

  /**
   * Works on a clone so the request-wide instance keeps its own context and enabled list. The
   * clone's enabled list is empty and is filled on first use.
   */
  public static DirectoryServices forContext(SessionHolder context, Long orgId)
  {
    DirectoryServices ds = RequestContext.getCurrent().getDirectoryServices(orgId).clone();
    ds.setContextOnly(context);
    ds.applyContext();
    return ds;
  }

  private DirectoryServices(SessionHolder context, Long orgId)
  {
    // The base class gets no provider argument; the aggregate acts as its own provider instead.
    super(null, orgId);
    this.provider = this;
    this.context = context;
    this.services = new ArrayList<>();
    this.enabledServices = new ArrayList<>();
    this.dataProcessToGroups = new HashMap<>();
    this.groupsById = new HashMap<>();
    this.servicesBySid = new HashMap<>();
    this.servicesByDomain = new HashMap<>();
    this.servicesByEmailDomain = new HashMap<>();
  }
  
  /**
   * Explicitly allow a directory service of a particular type. For domain-specific services
   * such as LDAP servers, all those will be activated. If you are looking for a specific domain,
   * use {@link #activateTypeFor(DirectoryType, Integer)}.
   * 
   * @param type
   * @return <code>this</code>
   */
  public DirectoryServices activateType(DirectoryType type)
  {
    return activateTypeFor(type, null);
  }
  
  /**
   * Explicitly allow a directory service of a particular type.
   * 
   * @param type the {@link DirectoryType} to activate
   * @param domainId only necessary if <code>type</code> equals {@link DirectoryType#LDAP}, in 
   *   which case it must be either <code>null</code> or the ID of the domain.
   * @return <code>this</code>
   */
  public DirectoryServices activateTypeFor(DirectoryType type, Integer domainId)
  {
    // Only services not yet enabled are added, so repeated calls for the same type add no
    // duplicates. contains depends on each service's equals matching a clone against its original.
    for (Directory dir : services)
      if (!this.enabledServices.contains(dir) && BooleanUtils.isSameType(dir.getType(), type))
      {
        if (BooleanUtils.isSameType(dir.getType(), DirectoryType.LDAP))
        {
          // A null domainId passes this check, so every LDAP service is enabled in that case; so
          // is one whose connector has no LdapDir.
          if (((ExtLdapDirDirectoryService) dir).isIntegerAllowed(domainId))
            this.enabledServices.add(dir.clone());
        }
        else
          this.enabledServices.add(dir.clone());
      }
    // Marks the selection as made even when nothing matched, so getActiveServices will not fall
    // back to activating all.
    this.activeServicesLoaded = true;
    // Pushes cache and session onto the freshly cloned services, which start without them.
    applyContext();
    return this;
  }
  
  public DirectoryServices activateAll()
  {
    // Replaces any earlier selection with fresh clones of every loaded service.
    this.enabledServices = this.services.stream().map(Directory::clone).collect(Collectors.toList());
    this.activeServicesLoaded = true;
    applyContext();
    return this;
  }

  @Override
  public Directory findGroup(String sid)
  {
    // Only SIDs of base domains were indexed in initServices, so the SID of any other group
    // returns null.
    return this.servicesBySid.get(sid);
  }
  
  @Override
  public Directory findUser(String dn)
  {
    // Tries the normalized DN itself, then each suffix left after dropping the leftmost component.
    // For cn=a,ou=b,dc=c,dc=d it looks up the full string, then ou=b,dc=c,dc=d, then dc=c,dc=d,
    // then dc=d. The first indexed base DN wins, and the result is null once no comma remains or a
    // comma ends the string.
    for (String domain = LdapConnector.normalizeDn(dn); ; )
    {
      Directory directory = this.servicesByDomain.get(domain);
      if (null != directory)
      {
        Log.debug("Will use the directory service of domain '" + domain + "' for queries regarding the DN '" + dn + "'.");
        return directory;
      }
      int indexOfComma = domain.indexOf(',');
      if (0 > indexOfComma)
        return null;
      if (indexOfComma + 1 >= domain.length())
        return null;
      domain = domain.substring(indexOfComma + 1);
    }
  }
  
  /**
   * Returns the text after the first '@', so a@b@c yields b@c. Null input gives null; no '@', or
   * nothing after it, also gives null with a warning.
   */
  private static String extractEmailDomain(String email)
  {
    if (null == email)
      return null;
    int indexOfAt = email.indexOf('@');
    if (0 > indexOfAt)
    {
      Log.warn("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain an '@'.");
      return null;
    }
    if (indexOfAt + 1 >= email.length())
    {
      Log.warn("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain anything after the '@'.");
      return null;
    }
    String domain = email.substring(indexOfAt + 1);
    return domain;
  }
  
  @Override
  public List<Directory> findMembers(String email)
  {
    // Without a domain no directory can be preferred, so an empty list is returned instead of
    // every service.
    String domain = extractEmailDomain(email);
    if (null == domain)
      return Collections.emptyList();
    // The service linked to the e-mail domain comes first. Each service indexed by base DN then
    // follows once, in the map's unspecified order. A service without a base DN appears only if it
    // is linked.
    List<Directory> ld = new ArrayList<>();
    Directory directory = this.servicesByEmailDomain.get(domain);
    if (null != directory)
    {
      Log.debug("Will try the directory service '" + directory + "' to look up users in the e-mail domain '" + domain + "' first.");
      ld.add(directory);
    }
    // Then try all other domain-specific services.
    for (Directory d : this.servicesByDomain.values())
      if (!ld.contains(d))
        ld.add(d);
    return ld;
  }

  @Override
  public void link(Directory directory, String email)
  {
    String domain = extractEmailDomain(email);
    if (null == domain)
      return;
    // A later link for the same domain replaces the earlier one. The map is copied by clone, so
    // links made afterwards stay with this instance.
    this.servicesByEmailDomain.put(domain, directory);
  }
  
  /**
   * Searches every loaded service, enabled or not, and returns the first LDAP one whose connector
   * ID equals ldapDirId, or null.
   */
  public ExtLdapDirDirectoryService findLdapService(Long ldapDirId)
  {
    for (Directory dir : this.services)
      if (dir instanceof ExtLdapDirDirectoryService)
      {
        ExtLdapDirDirectoryService ldir = (ExtLdapDirDirectoryService) dir;
        if (ldir.getConnector().getExtLdapDirId().equals(ldapDirId))
          return ldir;
      }
    return null;
  }

  private final DirectoryServices initServices(Connection con) throws ServiceException
  {
    // Loads the three kinds of service in this order. When two share a normalized base DN, the
    // later one's entry in servicesByDomain and servicesBySid replaces the earlier.
    this.services.addAll(SecSignIdDirectoryService.load(this, con, this.orgId));
    this.services.addAll(AzureAdDirectoryService.loadDirectoryServices(this, con, this.orgId, this.context));
    this.services.addAll(ExtLdapDirDirectoryService.loadDirectoryServices(this, this.orgId, con));
    for (Directory d : this.services)
    {
      String domain = d.getBaseDn();
      if (null != domain)
      {
        this.servicesByDomain.put(LdapConnector.normalizeDn(domain), d);
        // The base DN itself is passed as the name to get the domain SID that findGroup later
        // resolves.
        String sid = d.getSidByName(domain);
        if (null == sid)
          Log.error("Could not find the SID of the default domain '" + domain + "'.");
        else
        {
          Log.info("The Windows SID of the domain '" + domain + "' is " + sid + ".");
          this.servicesBySid.put(sid, d);
        }
      }
    }
    return this;
  }
  
  private final void applyContext()
  {
    // Only enabled services receive the cache and session; services activated later get them when
    // activateTypeFor or activateAll calls this again.
    if (null != this.cache)
      for (Directory dir : this.enabledServices)
        dir.setCache(this.cache);
    if (null != this.context)
      for (Directory dir : this.enabledServices)
        if (dir instanceof AzureAdDirectoryService)
          ((AzureAdDirectoryService) dir).setSession(this.context);
  }
  
  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public DirectoryServices clone()
  {
    // The copies below are shallow: the Directory objects in services and the DirectoryUser values
    // in the maps stay shared with this instance. The enabled list is left empty and
    // activeServicesLoaded false, so the clone activates on first use.
    DirectoryServices clone = new DirectoryServices(this.context, getParentId());
    clone.setCache(getCache());
    clone.services = new ArrayList<>(this.services);
    clone.enabledServices = new ArrayList<>();
    clone.context = this.context;
    clone.dataProcessToGroups = new HashMap<>(this.dataProcessToGroups);
    clone.groupsById = new HashMap<>(this.groupsById);
    clone.servicesBySid = new HashMap<>(this.servicesBySid);
    clone.servicesByDomain = new HashMap<>(this.servicesByDomain);
    clone.servicesByEmailDomain = new HashMap<>(this.servicesByEmailDomain);
    return clone;
  }
  
  /**
   * Keys are the requested IDs that groupsById knows; unknown IDs are left out. Each value holds
   * the group plus all groups reachable through its parents, via collectDescendants.
   */
  public Map<Long, Set<DirectoryUser>> mapGroupsByIds(List<Long> genUserGroupIds)
  {
    Map<Long, Set<DirectoryUser>> userGroupsByGenGrpId = new HashMap<>();
    for (Long userGrpId : genUserGroupIds)
    {
      DirectoryUser userGrp = this.groupsById.get(userGrpId);
      if (userGrp != null)
        userGroupsByGenGrpId.put(userGrpId, collectDescendants(userGrp));
    }
    return userGroupsByGenGrpId;
  }

  public DirectoryUser getGenericUserGroupById(Long id, Connection con, boolean throwOnError) throws ServiceException
  {
    try
    {
      // Loads the stored group record and delegates to getGenericUserGroup. Database and service
      // errors are logged, then rethrown with throwOnError; otherwise the result is null.
      GenericUserGroupDao dao = new GenericUserGroupDao(RequestContext.getCurrent(), null);
      GenericUserGroup group = dao.findById(id, con);
      return getGenericUserGroup(group, con, throwOnError);
    }
    catch (ServiceException | SQLException ex)
    {
      String msg = "Could not get details of the generic user group " + id + ": " + ex.getMessage();
      Log.error(ex);
      if (throwOnError)
        throw new ServiceException(msg, ex);
      Log.warn(msg);
    }
    return null;
  }
  
  /**
   * Resolve the directory group that belongs to the given generic user group.
   * The result is cached for 30 minutes if a cache is set.
   * 
   * @param genUserGroup
   * @param con
   * @param throwOnError
   * @return the directory group, or <code>null</code> if none could be determined
   * @throws ServiceException
   */
  public DirectoryUser getGenericUserGroup(GenericUserGroup genUserGroup, Connection con, boolean throwOnError) throws ServiceException
  {
    // The key depends only on the generic group ID, so each group ID has one entry within a cache.
    String cacheKey = "DirectoryServices::forGenericUserGroupId=" + genUserGroup.getGroupId();
    if (this.cache != null)
    {
      Optional<DirectoryUser> duOpt = this.cache.get(cacheKey);
      if (duOpt.isPresent())
        return duOpt.get();
    }
    
    DirectoryUser directoryUser = null;
    try
    {
      // The two checks are independent; if a group reported both kinds, the external result would
      // replace this one.
      if (genUserGroup.isSecSignIdGroup())
      {
        SecSignIdDirectoryService secSignIdService = new SecSignIdDirectoryService(this, this.orgId);
        directoryUser = new SecSignIdDirectoryServiceGroup(secSignIdService, genUserGroup.getReferenceId().toString(), genUserGroup.getGroupName(), genUserGroup.getGroupId());
      }
      // Builds a fresh service for the group's own connector or identity provider instead of
      // reusing a loaded one, so the result does not depend on which services are enabled here.
      if (genUserGroup.isExternalGroup())
      {
        ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(RequestContext.getCurrent(), null);
        ExtUserGroup extUserGroup = extUserGroupDao.findById(genUserGroup.getReferenceId(), con);
        if (extUserGroup == null)
          Log.warn("No external user group could be found for referenceid " + genUserGroup.getReferenceId() + " in generic user group " + genUserGroup);
        else if (extUserGroup.isLdapGroup())
        {
          ExtLdapDirDao extLdapDao = new ExtLdapDirDao(RequestContext.getCurrent(), null);
          // The external group's referenceId names the LDAP connector, which is looked up within
          // this organisation.
          LdapConnector connector = extLdapDao.findConnector(extUserGroup.getReferenceId(), this.orgId, con);
          ExtLdapDirDirectoryService ldapService = new ExtLdapDirDirectoryService(this, this.orgId, connector);
          // The DN is passed as null; the group is identified by its name and generic group ID.
          directoryUser = new ExtLdapDirDirectoryServiceGroup(ldapService, null, extUserGroup.getGroupName(), genUserGroup.getGroupId(), null);
        }
        else if (extUserGroup.isOidcGroup())
        {
          OidcIdentityProvDao oidcIdentityProvDao = new OidcIdentityProvDao(RequestContext.getCurrent(), null);
          OidcIdentityProv oidcIdentityProv = oidcIdentityProvDao.findById(extUserGroup.getReferenceId(), this.orgId, con);
          AzureAdDirectoryService azureAdService = new AzureAdDirectoryService(this, this.orgId, oidcIdentityProv, this.context);
          directoryUser = new AzureAdDirectoryServiceGroup(azureAdService, null, extUserGroup.getGroupName(), genUserGroup.getGroupId(), extUserGroup.getGroupId());
        }
      }
    }
    catch (ServiceException | SQLException ex)
    {
      String msg = "Could not get details of the generic user group " + genUserGroup.getGroupId() + ": " + ex.getMessage();
      Log.error(ex);
      if (throwOnError)
        throw new ServiceException(msg, ex);
      Log.warn(msg);
    }
    
    // A null result, whether from a group of neither kind or from a swallowed error, is put into
    // the cache as well.
    if (this.cache != null)
    {
      // Remember this for 30 mins
      this.cache.put(cacheKey, directoryUser, TimeUnit.MINUTES.toMillis(30));
    }
    return directoryUser;
  }

  public DirectoryServices withContext(ResultCache cache)
  {
    setCache(cache);
    return this;
  }

  @Override
  public List<DirectoryUser> listGroupsByNamePrefix(String namePrefix, Connection con, boolean throwOnError) throws ServiceException
  {
    List<DirectoryUser> groups = new ArrayList<>();

    for (Directory directory : getActiveServices())
    {
      // The key combines the directory's own key with the prefix, so each directory's answer is
      // cached separately and a hit for one does not skip the others.
      String directoryServiceCacheKey = 
          directory.buildCacheKey("DirectoryServices::getAllGroupsWithNamePrefix", namePrefix);
      if (this.cache != null)
      {
        Optional<List<? extends DirectoryUser>> duRet = this.cache.get(directoryServiceCacheKey);

        if (duRet.isPresent())
        {
          groups.addAll(duRet.get());
          continue;
        }
      }
      try
      {
        // A failure in one directory is logged and the loop continues with the next one unless
        // throwOnError is set. Failed results are not cached.
        List<? extends DirectoryUser> result = directory.listGroupsByNamePrefix(namePrefix, con, throwOnError);
        groups.addAll(result);
        if (this.cache != null)
          this.cache.put(directoryServiceCacheKey, result, TimeUnit.MINUTES.toMillis(30));
      }
      catch (ServiceException ex)
      {
        String msg = "Could not query all directory services for user groups with prefix '" + namePrefix + "': " + ex.getMessage();
        Log.error(ex);
        if (throwOnError)
          throw new ServiceException(msg, ex);
        Log.warn(msg);
      }
    }
    return groups;
  }
  
  @Override
  public List<DirectoryUser> listGroupsByName(String name, Connection con, boolean throwOnError) throws ServiceException
  {
    List<DirectoryUser> groups = new ArrayList<>();

    for (Directory directory : getActiveServices())
    {
      // Same per-directory caching and error handling as listGroupsByNamePrefix, keyed by the
      // exact name.
      String directoryServiceCacheKey = 
          directory.buildCacheKey("DirectoryServices::getAllGroupsWithName", name);
      if (this.cache != null)
      {
        Optional<List<? extends DirectoryUser>> duRet = this.cache.get(directoryServiceCacheKey);

        if (duRet.isPresent())
        {
          groups.addAll(duRet.get());
          continue;
        }
      }
      try
      {
        List<? extends DirectoryUser> result = directory.listGroupsByName(name, con, throwOnError);
        groups.addAll(result);
        if (this.cache != null)
          this.cache.put(directoryServiceCacheKey, result, TimeUnit.MINUTES.toMillis(30));
      }
      catch (ServiceException ex)
      {
        String msg = "Could not query all directory services for user groups with name '" + name + "': " + ex.getMessage();
        Log.error(ex);
        if (throwOnError)
          throw new ServiceException(msg, ex);
        Log.warn(msg);
      }
    }
    return groups;
  }
  
  @Override
  public List<DirectoryUser> listGenericUserGroupsForUser(String userName, String dn,
      Predicate<DirectoryUser> mustMatchTest, boolean stopAfterFirstMatch, 
      Connection con, boolean throwOnError) throws ServiceException
  {
    Log.debug("Finding generic user groups for user '" + userName + "' with DN '" + dn + "' and group predicate "
        + mustMatchTest + ", stopOnFirstMatch=" + stopAfterFirstMatch + ".");
    List<DirectoryUser> genGroups = new ArrayList<>();

    for (Directory dir : getActiveServices())
    {
      Log.debug("Finding user groups in directory service " + dir);
      try
      {
        // The key holds only the user name, not the DN, predicate or stop flag. For that reason
        // cached lists are read and written only for unfiltered, complete runs.
        String directoryServiceCacheKey = 
          dir.buildCacheKey("DirectoryServices::getAllGenericUserGroupsForUserName", userName);
        // If we need to stop early after the first match or if a filter test must be applied ignore the cache
        if (!stopAfterFirstMatch && mustMatchTest == null && this.cache != null)
        {
          Optional<List<? extends DirectoryUser>> duRet = this.cache.get(directoryServiceCacheKey);

          if (duRet.isPresent())
          {
            genGroups.addAll(duRet.get());
            continue;
          }
        }
        List<? extends DirectoryUser> result = 
            dir.listGenericUserGroupsForUser(userName, dn, mustMatchTest, stopAfterFirstMatch, con, throwOnError);
        genGroups.addAll(result);
        // Returns as soon as one directory yields any group, so later directories are not queried
        // and this partial result is never cached.
        if (stopAfterFirstMatch && CollectionHelpers.isNotEmpty(result))
          return genGroups;
        if (!stopAfterFirstMatch && mustMatchTest == null && this.cache != null)
          this.cache.put(directoryServiceCacheKey, result, TimeUnit.MINUTES.toMillis(30));
      }
      catch (ServiceException ex)
      {
        String msg = "Could not query all directory services for generic user groups for user '" 
            + userName + " with DN='" + dn + "': " + ex.getMessage();
        Log.error(ex);
        if (throwOnError)
          throw new ServiceException(msg, ex);
        Log.warn(msg);
      }
    }
    return genGroups;
  }
  
  @Override
  public List<DirectoryUser> listGenericUserGroups(Long userId, Connection con, boolean throwOnError) throws ServiceException
  {
    List<DirectoryUser> genGroups = new ArrayList<>();
    DataPermissionChecker dpc = new DataPermissionChecker(RequestContext.getCurrent(), null);

    try
    {
      // Resolves the user name first. Any exception, including unchecked ones, is caught and then
      // wrapped or logged, leaving the list empty.
      String userName = dpc.findUsername(userId, con);
      genGroups.addAll(listDirectoryGroups(userName, null, con, throwOnError));
    }
    catch (Exception ex)
    {
      String msg = "Could not query all directory services for generic user groups for user with id " 
          + userId + ": " + ex.getMessage();
      Log.error(ex);
      if (throwOnError)
        throw new ServiceException(msg, ex);
      Log.warn(msg);
    }
    return genGroups;
  }

  /**
   * The IDs of the generic user groups that the user belongs to through the active directories,
   * each once.
   */
  public List<Long> findMappedGroupIds(Long userId, Connection con, boolean throwOnError) throws ServiceException
  {
    List<Long> ids = new ArrayList<>();
    for (DirectoryUser group : listGenericUserGroups(userId, con, throwOnError))
    {
      // createGenericUserGroup yields the generic group ID. Nulls are skipped, and the contains
      // check keeps first-seen order: groups mapping to 7, 3, 7 give [7, 3].
      Long id = group.createGenericUserGroup(con);
      if (id != null && !ids.contains(id))
        ids.add(id);
    }
    return ids;
  }

  @Override
  public DirectoryType getType()
  {
    return null;
  }

  @Override
  public void setCache(ResultCache cache)
  {
    // Routes through applyContext so every enabled service shares this cache; withContext relies
    // on this.
    this.cache = cache;
    applyContext();
  }

  @Override
  public String getName()
  {
    return "DirectoryServices";
  }

  public boolean isAllowedForDataProcess(String userName, String dataProcess,
      InetAddress address, List<UserGroupIpRange> userGrpIpRanges, 
      Connection con, boolean throwOnError) throws ServiceException
  {
    boolean allowed = false;
    // The map is keyed by process name and stays empty until rebuildHierarchyFor runs, so before
    // that every check returns false.
    Set<DirectoryUser> groups = dataProcessToGroups.get(dataProcess);
    if (groups == null)
      Log.trace("dataProcessToGrantingGroupMap has " + dataProcessToGroups.size()
          + " entries, but the request " + dataProcess + " wasn't found");
    else
      allowed = isMemberOfAnyGroup(userName, null, groups, address, userGrpIpRanges, con, throwOnError);
    if (!allowed)
      Log.fine("Data process right '" + dataProcess + "' was not allowed "
          + "because user '" + userName + "' with IP '" + address
          + "' was not a member of any granting groups: " + groups);
    return allowed;
  }

  @Override
  public Set<DirectoryUser> listAllGroups(Connection con, boolean throwOnError) throws ServiceException
  {
    // Groups from all active services are merged in a set, so a group reported twice counts once
    // under its equals.
    Set<DirectoryUser> result = new HashSet<>();
    for (Directory dir : getActiveServices())
      result.addAll(dir.listAllGroups(con, throwOnError));
    return result;
  }

  @Override
  public Map<Long, Set<Long>> listGroupHierarchy(Connection con, boolean throwOnError) throws ServiceException
  {
    Map<Long, Set<Long>> result = new HashMap<>();
    // putAll lets a later directory's entry for the same parent ID replace an earlier one.
    for (Directory dir : getActiveServices())
      result.putAll(dir.listGroupHierarchy(con, throwOnError));
    return result;
  }
  
  /**
   * Rebuild the internal representation of the user group hierarchy and the mapping
   * between data processes and user groups.
   * @param connection
   * @param throwOnError
   * @throws ServiceException
   */
  public void rebuildHierarchy(Connection connection, boolean throwOnError) throws ServiceException
  {
    rebuildHierarchyFor(null, null, connection, throwOnError);
  }
  
  /**
   * Rebuild the internal representation of the user group hierarchy and the mapping
   * between data processes and user groups.
   * @param newProcess The newly created or modified workflow whose data processes shall be examined.
   * @param loader
   * @param connection
   * @param throwOnError
   * @throws ServiceException
   */
  public void rebuildHierarchyFor(DataProcess newProcess, DataProcessLoader loader, 
      Connection connection, boolean throwOnError) throws ServiceException
  {
    Log.trace("Rebuilding internal representation of user group hierarchy for Org " + this.orgId);
    long start = System.currentTimeMillis();
    // Both maps start empty on every rebuild; nothing from the previous state is kept.
    this.dataProcessToGroups.clear();
    this.groupsById.clear();
    // Find all groups and build the group hierarchy
    Set<DirectoryUser> userGroups = listAllGroups(connection, throwOnError);
    // Only groups with an external ID are indexed. For duplicate IDs, putIfAbsent keeps whichever
    // group the set iterates first.
    for (DirectoryUser dirUser : userGroups)
      if (dirUser.getExternalId().isPresent())
        this.groupsById.putIfAbsent(dirUser.getExternalId().get(), dirUser);
    WorkflowPresetCacheUpdater cacheUpdater = new WorkflowPresetCacheUpdater(RequestContext.getCurrent(), null);
    try
    {
      GenGrpHierarchy hierarchy = new GenGrpHierarchy();
      List<GenGrpHierarchy> tuples = cacheUpdater.findHierarchies(hierarchy, connection);
      // Stored hierarchy rows link groups by external ID. A row naming a group that no active
      // directory returned is ignored.
      for (GenGrpHierarchy tuple : tuples)
      {
        DirectoryUser grantingDirUser = this.groupsById.get(tuple.getGrantingGroupId());
        DirectoryUser inheritingDirUser = this.groupsById.get(tuple.getInheritingGroupId());
        if (grantingDirUser != null && inheritingDirUser != null)
          grantingDirUser.addChild(inheritingDirUser);
      }
    }
    catch (SQLException ex)
    {
      // A failure reading stored rows is rethrown, without the cause, only with throwOnError.
      // Otherwise the directories' own hierarchy is still applied below.
      Log.error(ex);
      String msg = "Could not rebuild directory service group hierarchy. " + ex.getMessage();
      if (throwOnError)
        throw new ServiceException(msg);
      Log.error(msg);
    }
    // The hierarchy reported by the directories is applied after the stored one, on the same group
    // objects.
    for (Map.Entry<Long, Set<Long>> ee : listGroupHierarchy(connection, throwOnError).entrySet())
    {
      DirectoryUser parent = this.groupsById.get(ee.getKey());
      for (Long childId : ee.getValue())
      {
        DirectoryUser child = this.groupsById.get(childId);
        parent.addChild(child);
      }
    }
    // Start at the user groups that have no child groups.
    Set<DirectoryUser> lowestElements = new HashSet<>();
    // Leaves are groups with no children after both hierarchy sources are applied; data processes
    // are pushed upward from them.
    for (DirectoryUser group : userGroups)
      if (group.getChildren().isEmpty())
        lowestElements.add(group);
    // Build the mapping from user group to data processes.
    OrgProcessAccessDao orgProcAccessDao = new OrgProcessAccessDao(RequestContext.getCurrent(), null);
    // Key: The generic user group ID as a string, NOT a name for directory-based groups!
    Map<String, Set<DataProcess>> userGroupToDataProcesses = new HashMap<>();
    try
    {
      List<OrgProcessAccess> orgProcessAccessList = orgProcAccessDao.findByOrgId(this.orgId, connection);
      DataProcessLoader processLoader = loader != null ? loader : new DataProcessLoader(RequestContext.getCurrent(), null);
      // A given newProcess takes the place of the loader's default process when access rows are
      // resolved.
      DataProcess defaultProcess = newProcess != null ? newProcess : processLoader.getDefaultProcess(connection);
      for (OrgProcessAccess orgProcessAccess : orgProcessAccessList)
      {
        Long genGroupId = orgProcessAccess.getGenUserGroupId();
        DataProcess process = processLoader.loadProcess(defaultProcess, orgProcessAccess.getDataProcessId());
        // Access rows whose process cannot be loaded are skipped.
        if (process == null)
          continue;
        String canonicalRepresentationOfUserGroup = String.valueOf(genGroupId); 
        // Each group is mapped to every process that collectProcesses returns for the granted one,
        // not just that process.
        List<DataProcess> flattenedProcessList = DataProcessLoader.collectProcesses(process);
        userGroupToDataProcesses.computeIfAbsent(canonicalRepresentationOfUserGroup, x -> new HashSet<>()).addAll(flattenedProcessList);
      }
    }
    catch (SQLException ex)
    {
      Log.error(ex);
      // Unlike the hierarchy query above, this failure always throws, whatever throwOnError says.
      throw new ServiceException("Error while reading user group to data process mapping. Reason: " + ex.getLocalizedMessage(), ex);
    }
    for (DirectoryUser dirUser : lowestElements)
    {
      // Leaves look up their processes by display name against keys made from group IDs. A group
      // matches only when its display name equals the decimal ID, for example "42" for generic
      // group 42.
      String canonicalRepresentationOfUserGroup = dirUser.getDisplayName();
      HashSet<DataProcess> mappedProcesses = new HashSet<>();
      if (canonicalRepresentationOfUserGroup != null)
      {
        Set<DataProcess> flattenedProcessList = userGroupToDataProcesses.get(canonicalRepresentationOfUserGroup);
        if (CollectionHelpers.isNotEmpty(flattenedProcessList))
          mappedProcesses = new HashSet<>(flattenedProcessList);
      }
      // Propagate the data processes to the parent groups
      assignDataProcesses(dirUser, mappedProcesses, userGroupToDataProcesses);
    }
    Log.trace("Rebuilt internal representation of user group hierarchy for Org " 
        + this.orgId + " in " + (System.currentTimeMillis() - start) + "ms.");
  }

  /**
   * Records the group under each of its processes, then recurses into every parent with the
   * child's processes plus the parent's own mapping. For a leaf L with {A} under a parent P mapped
   * to {B}, A maps to L and P, and B only to P. A parent reached from several children is visited
   * once per path, and the sets absorb duplicates.
   */
  private final void assignDataProcesses(DirectoryUser group,
      HashSet<DataProcess> mappedProcesses, Map<String, Set<DataProcess>> userGroupToDataProcesses)
  {
    for (DataProcess dataProcess : mappedProcesses)
      this.dataProcessToGroups.computeIfAbsent(dataProcess.getProcessName(), x -> new HashSet<>()).add(group);
    for (DirectoryUser parent : group.getParents())
    {
      HashSet<DataProcess> parentDataProcesses = new HashSet<>(mappedProcesses);
      // A parent with a null or blank display name adds nothing of its own but still inherits the
      // child's processes.
      if (parent.getDisplayName() != null &&
          StringUtils.isNotBlank(parent.getDisplayName()) &&
          userGroupToDataProcesses.get(parent.getDisplayName()) != null)
      {
        parentDataProcesses.addAll(userGroupToDataProcesses.get(parent.getDisplayName()));
      }
      assignDataProcesses(parent, parentDataProcesses, userGroupToDataProcesses);
    }
  }
  
  /**
   * Collect recursively the <code>ancestor</code> and all groups reachable from it
   * through {@link DirectoryUser#getParents()}.
   * 
   * @param ancestor
   * @return a {@link HashSet} that contains the <code>ancestor</code> and each group reachable from it
   */
  public static Set<DirectoryUser> collectDescendants(DirectoryUser ancestor)
  {
    HashSet<DirectoryUser> descendants = new HashSet<DirectoryUser>();
    addDescendants(ancestor, descendants);
    return descendants;
  }

  private static void addDescendants(DirectoryUser ancestor, Set<DirectoryUser> descendants)
  {
    // add returns false for a group already collected, which stops revisits when a group is
    // reachable by several paths.
    if (!descendants.add(ancestor))
      return;
    Set<DirectoryUser> children = ancestor.getParents();
    if (CollectionHelpers.isNotEmpty(children))
      for (DirectoryUser child : children)
        addDescendants(child, descendants);
  }
  
  @Override
  public boolean isMemberOfAnyGroup(String userName, String userDn, Set<DirectoryUser> groups, 
      InetAddress address, List<UserGroupIpRange> userGrpIpRanges, 
      Connection con, boolean throwOnError)
    throws ServiceException
  {
    // Null or empty groups return false without contacting any directory.
    if (groups == null || groups.isEmpty())
    {
      Log.trace("No group was given to check group membership for " + userName + " with DN='" + userDn + "'.");
      return false;
    }
    for (Directory directory : getActiveServices())
    {
      // Each directory gets only the groups its isSameGroup accepts and is skipped when none are.
      // The first directory that confirms membership ends the search.
      Set<DirectoryUser> partialSet = 
          groups.stream().filter(directory::isSameGroup).collect(Collectors.toSet());
      if (!groups.isEmpty() && partialSet.isEmpty())
      {
        Log.fine("Directory service " + directory + " had no groups to check for user " + userName + " with DN='" + userDn + "', since all groups were of a different type: " + groups);
        continue;
      }
      if (directory.isMemberOfAnyGroup(userName, userDn, partialSet, address, userGrpIpRanges, con, throwOnError))
        return true;
    }
    return false;
  }

  @Override
  public boolean isSameGroup(DirectoryUser group)
  {
    // The aggregate accepts every group, since isMemberOfAnyGroup dispatches them further.
    return true;
  }
  
  public DirectoryServices setContextOnly(SessionHolder context)
  {
    // Leaves cache and enabled list untouched and changes this instance itself, unlike forContext,
    // which works on a clone.
    this.context = context;
    applyContext();
    return this;
  }

  @Override
  public Long getId()
  {
    return null;
  }
  
  public SecSignIdDirectoryService getSecSignIdService()
  {
    // Searches all loaded services, enabled or not. When none has the SECSIGNIDSERVER type,
    // Optional.get throws NoSuchElementException.
    return (SecSignIdDirectoryService) 
        this.services
        .stream()
        .filter(s -> s.getType() == DirectoryType.SECSIGNIDSERVER)
        .findFirst()
        .get();
  }

  public boolean isMemberOfUserGroup(Long userId, UserGroup group, 
      InetAddress address, List<UserGroupIpRange> userGrpIpRanges, 
      Connection con, boolean throwOnError) throws ServiceException, SQLException
  {
    // The set holds the group found for the UserGroup plus every ancestor from collectAncestors,
    // so membership in any of them counts.
    Set<DirectoryUser> groups = new HashSet<>();
    DirectoryUser myGroup = getSecSignIdService().findGroupFor(group);
    groups.add(myGroup);
    groups.addAll(collectAncestors(myGroup));
    DataPermissionChecker dpc = new DataPermissionChecker(RequestContext.getCurrent(), null);
    String userName = null;
    try
    {
      userName = dpc.findUsername(userId, con);
      return isMemberOfAnyGroup(userName, null, groups, address, userGrpIpRanges, con, throwOnError);
    }
    catch (SQLException ex)
    {
      // Only a failed user-name lookup lands here; it is rethrown with throwOnError and otherwise
      // yields false.
      Log.warn("Could not convert userIdId " + userId + " to userName for checking local user group membership to usergroup " + group.getId());
      Log.error(ex);
      if (throwOnError)
        throw ex;
    }
    return false;
  }
  
  /**
   * Breadth-first walk over getParents, starting from the instance that groupsById holds under
   * myGroup's external ID; that instance is also in the result. leftovers marks visited groups so
   * each is expanded once. Groups appended during a pass are handled in that same pass, and
   * visited ones are removed afterwards. An external ID unknown to groupsById gives an empty set.
   */
  private final Set<DirectoryUser> collectAncestors(DirectoryUser myGroup)
  {
    Set<DirectoryUser> result = new HashSet<>();
    List<DirectoryUser> active = new ArrayList<>();
    Set<DirectoryUser> leftovers = new HashSet<>();
    DirectoryUser parent = this.groupsById.get(myGroup.getExternalId().get());
    if (null != parent)
      active.add(parent);
    while (!active.isEmpty())
    {
      for (int i = 0; i < active.size(); ++i)
      {
        parent = active.get(i);
        for (DirectoryUser p2 : parent.getParents())
          if (!leftovers.contains(p2) && !active.contains(p2))
            active.add(p2);
        leftovers.add(parent);
        result.add(parent);
      }
      active.removeAll(leftovers);
    }
    return result;
  }

  private final List<Directory> getActiveServices()
  {
    // With no explicit activation yet, every loaded service becomes active on first use.
    if (!this.activeServicesLoaded)
      activateAll();
    return this.enabledServices;
  }

  @Override
  public String getBaseDn()
  {
    return null;
  }
}
