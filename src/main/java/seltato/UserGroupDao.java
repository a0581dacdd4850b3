package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import welroren.user.bo.UserGroup;

/**
 * Data access for UserGroup rows: the groups of an org, known by ID or by name.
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

  /** The groups matching the pattern, by name. */
  public List<UserGroup> listGroups(UserGroup pattern, Connection connection) throws SQLException, ServiceException {
    if (pattern.getOrderBy() == null) {
      pattern.setOrderBy("name");
    }
    return findByExample(pattern, connection);
  }

  /** Creates a group of the org with the given name. */
  public UserGroup createGroup(String name, Long orgId, Connection connection) throws SQLException, ServiceException, FieldValidationException {
    UserGroup group = new UserGroup();
    group.setName(name);
    group.setOrgId(orgId);
    insert(group, connection);
    return group;
  }

  /** Writes the set attributes of values to the groups matching the pattern. */
  public long updateFields(UserGroup values, UserGroup match, Connection connection) throws SQLException, ServiceException, DatabaseException {
    return update(values, match, connection);
  }

  /** Whether the exception reports a group name that is already taken. */
  public boolean isDuplicateError(SQLIntegrityConstraintViolationException e) {
    return isDuplicateEntry(e);
  }
}
