package seltato;

import welroren.mobile.bo.OidcClientUsrGroup;

/**
 * Data access for OidcClientUsrGroup rows.
 */
public class OidcClientUserGroupDao extends AbstractDao<OidcClientUsrGroup> {

  public OidcClientUserGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected OidcClientUsrGroup create() {
    return new OidcClientUsrGroup();
  }
}
