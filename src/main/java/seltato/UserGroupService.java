package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/** The user groups of the orgs, found by name, and their members; see UserGroupDao. */
public class UserGroupService extends UserGroupDao {

  public UserGroupService(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  /** The ID of the org's group with the given name. */
  public Long resolveGroup(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    Long id = getIdByName(name, orgId, connection);
    if (id == null) {
      throw new ServiceException("User group '" + name + "' not found in org with ID '" + orgId + "'.");
    }
    return id;
  }
}
