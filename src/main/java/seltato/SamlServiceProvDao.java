package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Data access for SamlServiceProv rows.
 */
public class SamlServiceProvDao extends AbstractDao<SamlServiceProv> {

  public SamlServiceProvDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SamlServiceProv create() {
    return new SamlServiceProv();
  }

  /** The service providers matching the pattern. */
  public List<SamlServiceProv> findProviders(SamlServiceProv pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }
}
