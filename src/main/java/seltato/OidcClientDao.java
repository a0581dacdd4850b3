package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.OidcClient;

/**
 * Data access for OidcClient rows.
 */
public class OidcClientDao extends AbstractDao<OidcClient> {

  public OidcClientDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected OidcClient create() {
    return new OidcClient();
  }

  /** The client with the given OAuth client ID, or null. */
  public OidcClient findByClientId(String clientId, Connection connection) throws SQLException, ServiceException {
    OidcClient pattern = new OidcClient();
    pattern.setClientId(clientId);
    return findFirst(pattern, connection);
  }
}
