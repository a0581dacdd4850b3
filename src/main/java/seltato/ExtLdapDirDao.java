package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Data access for ExtLdapDir rows.
 */
public class ExtLdapDirDao extends AbstractDao<ExtLdapDir> {

  public ExtLdapDirDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected ExtLdapDir create() {
    return new ExtLdapDir();
  }

  /** The directories matching the pattern. */
  public List<ExtLdapDir> search(ExtLdapDir pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }

  /** The org's active directories. */
  public List<ExtLdapDir> findActive(Long orgId, Connection connection) throws SQLException, ServiceException {
    ExtLdapDir pattern = new ExtLdapDir();
    pattern.setOrgId(orgId);
    pattern.setActive(Boolean.TRUE);
    return findByExample(pattern, connection);
  }
}
