package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * Data access for UserGroup rows: the groups of an org, known by ID or by name, and their
 * members, the UserRole rows (userGroupId, userIdId).
 */
public class UserGroupDao extends AbstractDao<UserGroup> {

  public UserGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected UserGroup create() {
    return new UserGroup();
  }

  /** The org's group with the given name, or null. */
  public UserGroup findByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    UserGroup pattern = new UserGroup();
    pattern.setName(name);
    pattern.setOrgId(orgId);
    return findFirst(pattern, connection);
  }

  public UserGroup findGroupByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    return findByName(name, orgId, connection);
  }

  /** The ID of the org's group with the given name, or null. */
  public Long getIdByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    UserGroup group = findByName(name, orgId, connection);
    return group == null ? null : group.getId();
  }

  /** The group if it belongs to the org, else null. */
  public UserGroup getByIdAndOrg(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
    UserGroup pattern = new UserGroup();
    pattern.setId(id);
    pattern.setOrgId(orgId);
    return findFirst(pattern, connection);
  }

  public UserGroup getUserGroup(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
    return getByIdAndOrg(id, orgId, connection);
  }

  /**
   * The group if it belongs to the org, else null; with loadTransientFields its granted data items
   * and data processes (each with its grant), with includeMembers its member IDs.
   */
  public UserGroup findGroup(Long id, Long orgId, boolean loadTransientFields, boolean includeMembers, Connection connection)
      throws SQLException, ServiceException {
    UserGroup group = getByIdAndOrg(id, orgId, connection);
    if (group != null && loadTransientFields) {
      group.setDataItems(new DataItemAccessDao(requestContext, daoSettings).findByUserGroup(id, connection));
      ProcessAccess pattern = new ProcessAccess();
      pattern.setUserGroupId(id);
      Map<DataProcess, ProcessAccess> processes = new java.util.LinkedHashMap<>();
      DataProcessLoader loader = new DataProcessLoader(requestContext, daoSettings);
      for (ProcessAccess access : new ProcessAccessWriter(requestContext, daoSettings).findByExample(pattern, connection)) {
        DataProcess process = loader.findById(access.getDataProcessId(), connection);
        if (process != null) {
          processes.put(process, access);
        }
      }
      group.setDataProcesses(processes);
    }
    if (group != null && includeMembers) {
      loadMembers(List.of(group), connection);
    }
    return group;
  }

  /** The groups matching the pattern, by name. */
  public List<UserGroup> listGroups(UserGroup pattern, Connection connection) throws SQLException, ServiceException {
    if (pattern.getOrderBy() == null) {
      pattern.setOrderBy("name");
    }
    return findByExample(pattern, connection);
  }

  /** Deletes the org's group with its memberships and its generic user group; false if the org has no such group. */
  public boolean deleteGroupById(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
    if (getByIdAndOrg(id, orgId, connection) == null) {
      return false;
    }
    try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM UserRole WHERE userGroupId = ?")) {
      stmt.setObject(1, id);
      stmt.executeUpdate();
    }
    try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM GenericUserGroup WHERE typeId = 1 AND referenceId = ?")) {
      stmt.setObject(1, id);
      stmt.executeUpdate();
    }
    return deleteById(id, connection);
  }

  /**
   * Creates a group of the org with the given name, and the generic user group that stands for it; a name
   * the org has already is refused as a duplicate.
   */
  public UserGroup createGroup(String name, Long orgId, Connection connection) throws SQLException, ServiceException, FieldValidationException {
    UserGroup group = new UserGroup();
    group.setName(name);
    group.setOrgId(orgId);
    try {
      insert(group, connection);
    } catch (SQLException e) {
      throw isDuplicateEntry(e) ? new SQLIntegrityConstraintViolationException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e) : e;
    }
    new GenericUserGroupDao(requestContext, daoSettings).create(1L, group.getId(), name, orgId, connection);
    return group;
  }

  /** Writes the set attributes of values to the groups matching the pattern; a new name also to the generic user group of the group matched by ID. */
  public long updateFields(UserGroup values, UserGroup match, Connection connection) throws SQLException, ServiceException, DatabaseException {
    long count = update(values, match, connection);
    if (count > 0 && values.getName() != null && match.getId() != null) {
      try (PreparedStatement stmt = connection.prepareStatement("UPDATE GenericUserGroup SET groupName = ? WHERE typeId = 1 AND referenceId = ?")) {
        stmt.setString(1, values.getName());
        stmt.setObject(2, match.getId());
        stmt.executeUpdate();
      }
    }
    return count;
  }

  /** Whether the exception reports a group name that is already taken. */
  public boolean isDuplicateError(SQLIntegrityConstraintViolationException e) {
    return isDuplicateEntry(e);
  }

  /** Whether the user ID is a member of the group. */
  public boolean isMember(Long userIdId, Long userGroupId, Connection connection) throws SQLException {
    return !ids("SELECT userIdId FROM UserRole WHERE userIdId = ? AND userGroupId = ?", connection, userIdId, userGroupId).isEmpty();
  }

  /** The user IDs of the group's members. */
  public Long[] getMemberIds(Long userGroupId, Connection connection) throws SQLException {
    return ids("SELECT userIdId FROM UserRole WHERE userGroupId = ? ORDER BY userIdId", connection, userGroupId).toArray(new Long[0]);
  }

  public Long[] getUserIds(Long userGroupId, Connection connection) throws SQLException {
    return getMemberIds(userGroupId, connection);
  }

  /** The user IDs of the group's members. */
  public UserId[] findUserIds(Long userGroupId, Connection connection) throws SQLException, ServiceException {
    UserId pattern = new UserId();
    try {
      pattern.addCondition(pattern.getPrimaryKeyAttributes(), Entity.IN, ids("SELECT userIdId FROM UserRole WHERE userGroupId = ?", connection, userGroupId));
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
    return new AbstractDao<UserId>(requestContext, daoSettings) {
      @Override
      protected UserId create() {
        return new UserId();
      }
    }.findByExample(pattern, connection).toArray(new UserId[0]);
  }

  /** The IDs of the groups the user ID is a member of. */
  public Set<Long> getGroupIdsOfUser(Long userIdId, Connection connection) throws SQLException {
    return new LinkedHashSet<>(ids("SELECT userGroupId FROM UserRole WHERE userIdId = ?", connection, userIdId));
  }

  /** The groups of the org by name, with their member IDs if includeMembers. */
  public List<UserGroup> listByOrgId(Long orgId, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    UserGroup pattern = new UserGroup();
    pattern.setOrgId(orgId);
    List<UserGroup> groups = listGroups(pattern, connection);
    if (includeMembers) {
      loadMembers(groups, connection);
    }
    return groups;
  }

  public List<UserGroup> getUserGroups(Long orgId, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    return listByOrgId(orgId, includeMembers, connection);
  }

  /**
   * The groups the user ID is a member of, by name, with their member IDs if includeMembers. The
   * transient data items and processes of a group are not stored in its row and stay unset.
   */
  public List<UserGroup> listByUserId(Long userIdId, boolean loadTransientFields, boolean includeMembers, Connection connection)
      throws SQLException, ServiceException {
    UserGroup pattern = new UserGroup();
    try {
      pattern.addCondition(pattern.getPrimaryKeyAttributes(), Entity.IN, getGroupIdsOfUser(userIdId, connection));
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
    List<UserGroup> groups = listGroups(pattern, connection);
    if (includeMembers) {
      loadMembers(groups, connection);
    }
    return groups;
  }

  public List<UserGroup> findByUser(long userIdId, boolean loadTransientFields, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    return listByUserId(userIdId, loadTransientFields, includeMembers, connection);
  }

  public List<UserGroup> findGroupsForUser(Long userIdId, boolean loadTransientFields, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    return listByUserId(userIdId, loadTransientFields, includeMembers, connection);
  }

  public List<UserGroup> getUserGroups(Long userIdId, boolean loadTransientFields, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    return listByUserId(userIdId, loadTransientFields, includeMembers, connection);
  }

  public List<UserGroup> listGroups(Long userIdId, boolean loadTransientFields, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    return listByUserId(userIdId, loadTransientFields, includeMembers, connection);
  }

  /** The names of the org's groups the user ID is a member of. */
  public String[] getUserGroupNames(Long userIdId, Long orgId, boolean includeMembers, Connection connection) throws SQLException, ServiceException {
    List<String> names = new ArrayList<>();
    for (UserGroup group : listByUserId(userIdId, false, includeMembers, connection)) {
      if (orgId == null || orgId.equals(group.getOrgId())) {
        names.add(group.getName());
      }
    }
    return names.toArray(new String[0]);
  }

  /** Whether the group may run the process from the client address (null: any); see DataPermissionChecker. */
  public boolean hasDataProcessRight(UserGroup group, DataProcess process, InetAddress client, Map<String, Entity> cache, Connection connection)
      throws SQLException, ServiceException {
    return new DataPermissionChecker(requestContext, daoSettings).checkPermission(List.of(group), process, client, cache, connection).isAllowed();
  }

  /** Sets the member IDs on each group. */
  public void loadMembers(List<UserGroup> groups, Connection connection) throws SQLException {
    for (UserGroup group : groups) {
      group.setMemberIds(getMemberIds(group.getId(), connection));
    }
  }

  private static List<Long> ids(String sql, Connection connection, Long... params) throws SQLException {
    List<Long> ids = new ArrayList<>();
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getLong(1));
        }
      }
    }
    return ids;
  }

  /** The id of the user group of that name in the org, or null. */
  public Long findIdByName(String name, Long orgId, Connection connection) throws SQLException {
    UserGroup pattern = new UserGroup();
    pattern.setAttribute("name", name);
    pattern.setAttribute("orgId", orgId);
    UserGroup group = findFirst(pattern, connection);
    return group == null ? null : group.getId();
  }
}
