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

/**
 * A source of users and groups. Most lookups take a JDBC connection and a resolve flag.
 */
public interface Directory {
  public abstract DirectoryType getType();

  public abstract Long getId();

  public abstract Set<? extends DirectoryUser> getAllUsers(Connection conn, boolean resolve) throws ApiException;


  Map<Long, Set<Long>> getMembership(Connection conn, boolean resolve) throws ApiException;


  List<? extends DirectoryUser> searchUsers(String query, Connection conn, boolean resolve)
      throws ApiException;

  List<? extends DirectoryUser> searchGroups(String query, Connection conn, boolean resolve)
      throws ApiException;


  /**
   * ignoreLifetime and the predicate both narrow the results. The predicate is applied to
   * DirectoryUser objects.
   */
  List<? extends DirectoryUser> searchWithFilter(String filter, String query, Predicate<DirectoryUser> predicate,
      boolean ignoreLifetime, Connection conn, boolean iam)
      throws ApiException;


  ResultCache getCache();


  void setCache(ResultCache cache);


  @Override
  int hashCode();


  @Override
  boolean equals(Object other);


  String getName();


  Long getParentId();


  String format(String pattern, Object... args);


  /**
   * Takes both names and a user set, plus the caller's address checked against the given IP
   * ranges.
   */
  boolean checkAccess(String username, String groupName, Set<DirectoryUser> users, InetAddress address, List<UserGroupIpRange> ipRanges, Connection conn, boolean resolve)
      throws ApiException;


  /**
   * limit caps the number of values returned. Both API and parse failures are possible.
   */
  Collection<String> listValues(String filter, String attribute, int limit)
      throws ApiException, ParseException;


  boolean containsUser(DirectoryUser user);


  /**
   * Redeclared so clone is public on implementations, returns Directory, and declares no checked
   * exception.
   */
  Directory clone();


  String getDomain();


  Directory withPrefix(String prefix);


  Directory withSuffix(String suffix);


  String getAttribute(String name)
      throws ApiException;


  String getRawAttribute(String name)
      throws ApiException;
}
