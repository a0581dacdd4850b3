package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.ExtUserGroup;

/**
 * The mapping of the local user groups to the external directory groups (ExtUserGroup) whose
 * members belong to them, kept in the table UserGroupExtGroup.
 */
public class ExtUserGroupIdResolver {

  private final ExtUserGroupDao extUserGroupDao;

  public ExtUserGroupIdResolver(RequestContext requestContext, DaoSettings daoSettings) {
    extUserGroupDao = new ExtUserGroupDao(requestContext, daoSettings);
  }

  /** The ids of the local user groups that any of the external groups is mapped to. */
  public Set<Long> resolveUserGroupIds(List<ExtUserGroup> extUserGroups, Connection connection) throws SQLException {
    Set<Long> ids = new LinkedHashSet<>();
    for (ExtUserGroup extUserGroup : extUserGroups) {
      ids.addAll(resolveGroupIds(extUserGroup.getId(), connection));
    }
    return ids;
  }

  /** The ids of the local user groups that the external group is mapped to. */
  public List<Long> resolveGroupIds(Long extUserGroupId, Connection connection) throws SQLException {
    return query("SELECT userGroupId FROM UserGroupExtGroup WHERE extUserGroupId = ? ORDER BY userGroupId", extUserGroupId, connection);
  }

  /** The ids of the external groups mapped to the local user group. */
  public List<Long> getExtUserGroupIds(Long userGroupId, Connection connection) throws SQLException {
    return query("SELECT extUserGroupId FROM UserGroupExtGroup WHERE userGroupId = ? ORDER BY extUserGroupId", userGroupId, connection);
  }

  /** The external groups of the org mapped to the local user group. */
  public List<ExtUserGroup> findMappedExtGroups(Long userGroupId, Long orgId, Connection connection) throws SQLException, ServiceException {
    List<ExtUserGroup> groups = new ArrayList<>();
    for (Long extUserGroupId : getExtUserGroupIds(userGroupId, connection)) {
      ExtUserGroup group = extUserGroupDao.findById(extUserGroupId, orgId, connection);
      if (group != null) {
        groups.add(group);
      }
    }
    return groups;
  }

  public void clearMappings(Long userGroupId, Connection connection) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement("DELETE FROM UserGroupExtGroup WHERE userGroupId = ?")) {
      statement.setLong(1, userGroupId);
      statement.executeUpdate();
    }
  }

  public void addMapping(Long userGroupId, Long extUserGroupId, Connection connection) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO UserGroupExtGroup (userGroupId, extUserGroupId) VALUES (?, ?)")) {
      statement.setLong(1, userGroupId);
      statement.setLong(2, extUserGroupId);
      statement.executeUpdate();
    }
  }

  private static List<Long> query(String sql, Long id, Connection connection) throws SQLException {
    List<Long> ids = new ArrayList<>();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setLong(1, id);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          ids.add(result.getLong(1));
        }
      }
    }
    return ids;
  }
}
