package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * Data access for CertProfile rows.
 */
public class CertProfileDao extends AbstractDao<CertProfile> {

  public CertProfileDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected CertProfile create() {
    return new CertProfile();
  }

  /** The profiles matching the pattern. */
  public List<CertProfile> findAllByProfile(CertProfile pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }
}
