package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * Keeps the memberships of users in user groups, the UserRole rows (userGroupId, userIdId).
 */
public class UserGroupMemberManager extends AbstractDao<UserRole> {

  public UserGroupMemberManager(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected UserRole create() {
    return new UserRole();
  }

  /** Makes the user of the role a member of its group. */
  public void addMember(UserRole role, Connection connection) throws SQLException, ServiceException, DatabaseException {
    insert(role, connection);
  }

  /** Makes the user a member of the SysAdmin group of the user's org. */
  public void addMember(Long userIdId, Connection connection) throws SQLException, ServiceException, DatabaseException {
    UserId user = findUser(userIdId, connection);
    if (user == null) {
      throw new ServiceException("User with ID '" + userIdId + "' not found.");
    }
    Long groupId = new UserGroupDao(requestContext, daoSettings).getIdByName("SysAdmin", user.getOrgId(), connection);
    if (groupId == null) {
      throw new ServiceException("The org with ID '" + user.getOrgId() + "' has no SysAdmin user group.");
    }
    UserRole role = new UserRole();
    role.setUserGroupId(groupId);
    role.setUserIdId(userIdId);
    addMember(role, connection);
  }

  /** Ends the memberships matching the role; returns how many ended. */
  public long deleteMember(UserRole role, Connection connection) throws SQLException, ServiceException {
    return delete(role, connection);
  }

  /**
   * Sets the groups of the request's user in its org (the user's org when the request names none;
   * a user of another org is not found): afterwards the user is a member of exactly the named groups
   * of that org. Memberships in other orgs stay. A name that is no group of the org fails the request before anything changes.
   */
  public UpdateUserRolesResponse updateUserRoles(Connection connection, UpdateUserRolesRequest request) throws SQLException, ServiceException, DatabaseException {
    UserId user = findUser(request.getUserId(), connection);
    if (user == null || (request.getOrgId() != null && !request.getOrgId().equals(user.getOrgId()))) {
      return new UpdateUserRolesResponse(404, "User with ID '" + request.getUserId() + "' not found.");
    }
    Long orgId = request.getOrgId() != null ? request.getOrgId() : user.getOrgId();
    UserGroupDao groupDao = new UserGroupDao(requestContext, daoSettings);
    Set<Long> wanted = new LinkedHashSet<>();
    if (request.getRoles() != null) {
      for (String name : request.getRoles()) {
        UserGroup group = groupDao.findByName(name, orgId, connection);
        if (group == null) {
          return new UpdateUserRolesResponse(404, "User group '" + name + "' not found in org with ID '" + orgId + "'.");
        }
        wanted.add(group.getId());
      }
    }
    Long userIdId = user.getId();
    for (Long groupId : groupDao.getGroupIdsOfUser(userIdId, connection)) {
      if (!wanted.remove(groupId) && groupDao.getByIdAndOrg(groupId, orgId, connection) != null) {
        UserRole role = new UserRole();
        role.setUserGroupId(groupId);
        role.setUserIdId(userIdId);
        deleteMember(role, connection);
      }
    }
    for (Long groupId : wanted) {
      UserRole role = new UserRole();
      role.setUserGroupId(groupId);
      role.setUserIdId(userIdId);
      addMember(role, connection);
    }
    return new UpdateUserRolesResponse(0, "OK");
  }

  public UpdateUserRolesResponse updateRoles(Connection connection, UpdateUserRolesRequest request) throws SQLException, ServiceException, DatabaseException {
    return updateUserRoles(connection, request);
  }

  public UpdateUserRolesResponse updateUserGroups(Connection connection, UpdateUserRolesRequest request) throws SQLException, ServiceException, DatabaseException {
    return updateUserRoles(connection, request);
  }

  public UpdateUserRolesResponse assignGroups(Connection connection, UpdateUserRolesRequest request) throws SQLException, ServiceException, DatabaseException {
    return updateUserRoles(connection, request);
  }

  private UserId findUser(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return new AbstractDao<UserId>(requestContext, daoSettings) {
      @Override
      protected UserId create() {
        return new UserId();
      }
    }.findById(userIdId, connection);
  }
}
