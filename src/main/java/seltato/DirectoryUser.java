/*
 * A directory entry, the type Directory also returns for groups. It exposes display name, username
 * and owning directory, links to external user groups and an optional external id, creation of a
 * generic user group, its users, enabled state, membership and address checks, and parent and
 * child sets that form a hierarchy.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

public interface DirectoryUser {
  public abstract String getDisplayName();


  String getUsername();


  Directory getDirectory();


  Collection<UserGroup> findExternalUserGroups(Connection conn)
      throws ServiceException;


  Optional<Long> getExternalId();


  Long createGenericUserGroup(Connection conn)
      throws ServiceException;


  List<? extends UserAttributes> getUsers(Connection conn)
      throws ServiceException;


  boolean isEnabled();


  boolean isMember(String groupName, String domain, Connection conn);


  void addChild(DirectoryUser child);


  Set<DirectoryUser> getParents();


  Set<DirectoryUser> getChildren();


  boolean isAddressAllowed(InetAddress address, List<UserGroupIpRange> ipRanges);
}
