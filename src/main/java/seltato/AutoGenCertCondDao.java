package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.AutoGenCertCond;

/**
 * Data access for AutoGenCertCond rows.
 */
public class AutoGenCertCondDao extends AbstractDao<AutoGenCertCond> {

  public AutoGenCertCondDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected AutoGenCertCond create() {
    return new AutoGenCertCond();
  }

  /** The conditions matching the pattern. */
  public List<AutoGenCertCond> findList(AutoGenCertCond pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }
}
