package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Data access for GenericUserGroup rows: one row for each group that permissions and workflow
 * presets name, pointing at a group of its type (referenceId).
 */
public class GenericUserGroupDao extends AbstractDao<GenericUserGroup> {

  public GenericUserGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected GenericUserGroup create() {
    return new GenericUserGroup();
  }

  /** Stores a generic group of the type for the group referenceId of the org. */
  public GenericUserGroup create(long typeId, Long referenceId, String groupName, Long orgId, Connection connection)
      throws SQLException, ServiceException, FieldValidationException {
    GenericUserGroup group = new GenericUserGroup();
    group.setTypeId(typeId);
    group.setReferenceId(referenceId);
    group.setGroupName(groupName);
    group.setOrgId(orgId);
    insert(group, connection);
    return group;
  }

  /** The org's generic group for the group referenceId, of the type if one is given, or null. */
  public GenericUserGroup findGenericUserGroup(Long typeId, Long referenceId, Long orgId, Connection connection)
      throws SQLException, ServiceException {
    GenericUserGroup pattern = new GenericUserGroup();
    pattern.setTypeId(typeId);
    pattern.setReferenceId(referenceId);
    pattern.setOrgId(orgId);
    return findFirst(pattern, connection);
  }

  /** The generic group with the name, or null. */
  public GenericUserGroup getGroupByName(String groupName, Connection connection) throws SQLException, ServiceException {
    GenericUserGroup pattern = new GenericUserGroup();
    pattern.setGroupName(groupName);
    return findFirst(pattern, connection);
  }

  /** The groups matching the pattern and its filters. */
  public List<GenericUserGroup> findAllByProfile(GenericUserGroup pattern, Connection connection) throws SQLException {
    return findByExample(pattern, connection);
  }

  /** The group the generic group points at: the user group (type 1) or the external group (type 2); null for others. */
  public Entity getReferencedGroup(GenericUserGroup group, Connection connection) throws SQLException, ServiceException {
    if (group.isSecSignIdGroup()) {
      return new UserGroupDao(requestContext, daoSettings).findById(group.getReferenceId(), connection);
    }
    if (group.isExternalGroup()) {
      return new ExtUserGroupDao(requestContext, daoSettings).findById(group.getReferenceId(), connection);
    }
    return null;
  }
}
