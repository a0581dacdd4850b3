package seltato;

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
}
