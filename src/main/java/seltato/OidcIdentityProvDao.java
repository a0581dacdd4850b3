package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Data access for OidcIdentityProv rows.
 */
public class OidcIdentityProvDao extends AbstractDao<OidcIdentityProv> {

  public OidcIdentityProvDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected OidcIdentityProv create() {
    return new OidcIdentityProv();
  }

  /** The org's Azure AD identity providers, which also serve as its directory services. */
  public List<OidcIdentityProv> findByServiceId(Long orgId, Connection connection) throws SQLException, ServiceException {
    OidcIdentityProv pattern = new OidcIdentityProv();
    pattern.setOrgId(orgId);
    pattern.setAzure(Boolean.TRUE);
    return findByExample(pattern, connection);
  }
}
