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

  /**
   * The org's active OIDC identity provider that login.global.idp of the configuration names, to
   * which every login of the org is sent; null if there is none.
   */
  public OidcIdentityProv findGlobalIdp(Long orgId, Connection connection) throws ServiceException {
    String name = requestContext.getConfig().get("login.global.idp", null);
    if (name == null || name.isEmpty())
      return null;
    OidcIdentityProv pattern = new OidcIdentityProv();
    pattern.setAttribute("Name", name);
    pattern.setOrgId(orgId);
    pattern.setAttribute("active", Boolean.TRUE);
    try {
      return findFirst(pattern, connection);
    } catch (SQLException e) {
      throw new ServiceException("Cannot look up the OIDC identity provider '" + name + "': " + e.getMessage(), e);
    }
  }

  /** The org's Azure AD identity providers, which also serve as its directory services. */
  public List<OidcIdentityProv> findByServiceId(Long orgId, Connection connection) throws SQLException, ServiceException {
    OidcIdentityProv pattern = new OidcIdentityProv();
    pattern.setOrgId(orgId);
    pattern.setAzure(Boolean.TRUE);
    return findByExample(pattern, connection);
  }
}
