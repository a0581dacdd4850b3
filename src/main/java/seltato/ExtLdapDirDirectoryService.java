/*
 * Adapts one external LDAP connector to the Directory interface. Group lookups by name or prefix,
 * SID and DN lookups, and member listings go straight to the connector. Raw attribute maps are
 * turned into ExtLdapDirDirectoryServiceGroup objects. loadDirectoryServices creates one service
 * per active connector of an organisation and links each connector back to its service. Identity
 * rests on a key made of connector ID, getConnectorOrgId and server name, shared by equals and the
 * cached hashCode, so a clone over the same connector matches its original.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * A directory service backed by a connector to an external LDAP directory.
 *
 */
public class ExtLdapDirDirectoryService extends DirectoryServiceBase
{
  /**
   * Supplies both the queries and the identity, since the ID and server name in hashKey come from
   * it.
   */
  private LdapConnector connector;
  /**
   * Zero means not yet computed; a key whose hash really is zero is recomputed on each call.
   */
  private int cachedHashCode;

  public ExtLdapDirDirectoryService(DirectoryServices provider, Long orgId, LdapConnector connector)
  {
    super(provider, orgId);
    this.connector = connector;
  }
  
  public static Collection<? extends Directory> loadDirectoryServices(DirectoryServices provider, Long orgId, Connection con) throws ServiceException
  {
    ExtLdapDirDao extLdapDirDao = new ExtLdapDirDao(RequestContext.getCurrent(), null);
    try
    {
      List<LdapConnector> connectors = extLdapDirDao.findActiveByOrgId(orgId, con);
      // A null connector list is logged and yields an empty collection, not an error.
      if (connectors == null)
        Log.trace("No active LDAP connectors found for org with ID '" + orgId + "'.");
      List<ExtLdapDirDirectoryService> dirs = new ArrayList<>();
      if (connectors != null)
        for (LdapConnector connector : connectors)
        {
          ExtLdapDirDirectoryService dds = new ExtLdapDirDirectoryService(provider, orgId, connector);
          // Back-link from connector to service; each connector gets its own service instance.
          connector.setParentConnector(dds);
          dirs.add(dds);
        }
      return dirs;
    }
    catch (SQLException ex)
    {
      throw new ServiceException("Error while fetching extldapdir connectors from database", ex);
    }
  }
  
  @Override
  public DirectoryType getType()
  {
    return DirectoryType.LDAP;
  }
  
  @Override
  public int hashCode()
  {
    if (0 == this.cachedHashCode)
      this.cachedHashCode = hashKey().hashCode();
    return this.cachedHashCode;
  }

  private String hashKey()
  {
    return getConnectorId() + ":" + getConnectorOrgId() + ":" + getName();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Any directory service of the same type and equal joined key compares equal. That makes a
    // clone over the same connector equal to its original, which activateTypeFor relies on.
    if (!(obj instanceof ExtLdapDirDirectoryService))
      return false;
    return BooleanUtils.areEqual(((AbstractDirectoryService) obj).getType(), getType())
        && hashKey().equals(((ExtLdapDirDirectoryService) obj).hashKey());
  }
  
  public LdapConnector getConnector()
  {
    return connector;
  }

  @Override
  public List<? extends DirectoryUser> listGroupsByName(String name, 
      Connection connection, boolean throwOnError)
      throws ServiceException
  {
    // Each attribute map returned by the connector becomes one group via toUserGroup.
    return this.connector.listUserGroupsByName(name).stream().
        map(this::toUserGroup).
        collect(Collectors.toList()); 
  }

  @Override
  public List<? extends DirectoryUser> listGroupsByNamePrefix(String prefix, 
      Connection connection, boolean throwOnError)
      throws ServiceException
  {
    return this.connector.listUserGroupsFiltered(prefix).stream().
        map(this::toUserGroup).
        collect(Collectors.toList()); 
  }

  private final DirectoryUser toUserGroup(Map<String, List<byte[]>> map)
  {
    String dn = null, name = null;
    for (Map.Entry<String, List<byte[]>> value : map.entrySet())
    {
      // Only the first value of each attribute is used, decoded with the platform default charset.
      String v2 = new String(value.getValue().get(0));
      // The name comes from the connector's configured name attribute and the DN from
      // distinguishedName; either stays null when absent.
      if (value.getKey().equals(this.connector.getGroupNameAttribute()))
        name = v2;
      if (value.getKey().equals("distinguishedName"))
        dn = v2;
    }
    // Built without generic or external group IDs, since a plain LDAP search supplies neither.
    return new ExtLdapDirDirectoryServiceGroup(this, dn, name, null, null);
  }

  @Override
  public String toString()
  {
    return "ExtLdapDirDirectoryService [connector=" + this.connector + ", getType()=" + getType() + "]";
  }

  @Override
  public String getName()
  {
    return getConnector().getLdapServerName();
  }

  @Override
  protected Long getConnectorId()
  {
    return getConnector().getExtLdapDirId();
  }
  
  @Override
  protected Long getConnectorOrgId()
  {
    return 1L;
  }
  
  @Override
  protected DirectoryUser createUserGroup(GenericUserGroup genUserGrp, ExtUserGroup extUserGrp,
      Connection con)
  {
    Long id = null;
    String name = null;
    // Without an external group record, the group carries only the generic group ID.
    if (extUserGrp != null)
    {
      id = extUserGrp.getGroupId();
      name = extUserGrp.getGroupName();
    }
    return new ExtLdapDirDirectoryServiceGroup(this, null, name, genUserGrp.getGroupId(), id);
  }
  
  @Override
  public boolean isMemberOfAnyGroup(String userName, String dn, Set<DirectoryUser> groups, 
      InetAddress address, List<UserGroupIpRange> userGrpIpRanges, 
      Connection con, boolean throwOnError)
  {
    for (DirectoryUser group : groups)
    {
      // The group's own directory may be another instance. It is given this service's cache,
      // compared by reference, before the membership query.
      if (group.getDirectory().getCache() != this.getCache())
        group.getDirectory().setCache(getCache());
        
      // A member whose client address fails the IP ranges is logged and the next group is tried;
      // only a member with an allowed address returns true.
      if (group.isMember(userName, dn, con))
        if (!group.isAddressAllowed(address, userGrpIpRanges))
        {
          Log.debug("User " + userName + ", DN='" + dn + "', userGroup " + group.getDisplayName()
              + ", org " + this.orgId + " would have been a member of the group, but "
              + "will be ignored because of the client's IP address.");
        }
        else
          return true;
    }
    return false;
  }
  
  public boolean isIntegerAllowed(Integer domainId)
  {
    // A null domainId, or a connector without LdapDir, allows the service for any domain;
    // otherwise the LdapDir decides.
    if (null == domainId)
      return true;
    if (null == this.connector.getLdapDir())
      return true;
    return this.connector.getLdapDir().isAllowed(domainId);
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public ExtLdapDirDirectoryService clone()
  {
    // Shares the connector, so the new instance equals the original; its hash is recomputed
    // lazily.
    return new ExtLdapDirDirectoryService(this.provider, this.orgId, this.connector);
  }

  @Override
  public boolean hasPasswordPolicy()
  {
    // A connector without LdapDir reports no password policy.
    if (null == this.connector.getLdapDir())
      return false;
    return this.connector.getLdapDir().hasPasswordPolicy();
  }

  @Override
  public String getBaseDn()
  {
    return this.connector.getRootNamingContext();
  }

  @Override
  public String getDnForObjectSid(String groupName) throws ServiceException
  {
    return this.connector.findDnByObjectSid(groupName);
  }
  
  @Override
  public synchronized String getSidByName(String name) throws ServiceException
  {
    // Synchronized on this instance, so concurrent SID lookups through one service run one at a
    // time.
    return this.connector.findObjectSidByDn(name);
  }

  @Override
  public Collection<String> getGroupMembers(String groupName, String userBase, int depth) throws ServiceException, ParseException
  {
    return this.connector.listMemberGroupNames(groupName, userBase, depth);
  }
}
