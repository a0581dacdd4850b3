/*
 * Contract for a directory backend. It reports its type, id, name, parent id and base DN, lists
 * groups by prefix, by name or all at once, and lists the group hierarchy. It checks group
 * membership from a username, group name, users, address and IP ranges, and resolves group
 * members, SIDs and DNs. It holds a ResultCache that callers can replace with setCache. Most
 * lookups take a JDBC Connection and a resolve flag and report failures as ServiceException.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.workflow.bo.UserGroupIpRange;

public interface Directory {
  public abstract DirectoryType getType();

  public abstract Long getId();

  public abstract Set<? extends DirectoryUser> listAllGroups(Connection conn, boolean resolve) throws ServiceException;


  Map<Long, Set<Long>> listGroupHierarchy(Connection conn, boolean resolve) throws ServiceException;


  List<? extends DirectoryUser> listGroupsByNamePrefix(String query, Connection conn, boolean resolve)
      throws ServiceException;

  List<? extends DirectoryUser> listGroupsByName(String query, Connection conn, boolean resolve)
      throws ServiceException;


  List<? extends DirectoryUser> listGenericUserGroupsForUser(String filter, String query, Predicate<DirectoryUser> predicate,
      boolean ignoreLifetime, Connection conn, boolean iam)
      throws ServiceException;


  ResultCache getCache();


  void setCache(ResultCache cache);


  @Override
  int hashCode();


  @Override
  boolean equals(Object other);


  String getName();


  Long getParentId();


  String buildCacheKey(String pattern, Object... args);


  boolean isMemberOfAnyGroup(String username, String groupName, Set<DirectoryUser> users, InetAddress address, List<UserGroupIpRange> ipRanges, Connection conn, boolean resolve)
      throws ServiceException;


  /**
   * nestingLevels caps the depth of nested user groups followed. Both API and parse failures are possible.
   */
  Collection<String> getGroupMembers(String userGroupDn, String objectclass, int nestingLevels)
      throws ServiceException, ParseException;


  boolean isSameGroup(DirectoryUser group);


  /**
   * Redeclares clone from Object so that callers get a Directory back without a cast.
   */
  Directory clone();


  String getBaseDn();


  Directory findGroup(String sid);


  Directory findUser(String dn);


  String getDnForObjectSid(String name)
      throws ServiceException;


  String getSidByName(String name)
      throws ServiceException;
}
