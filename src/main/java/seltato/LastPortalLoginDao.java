/*
 * Supplies new LastPortalLogin instances to the generic data accessor through create, inheriting
 * every other operation unchanged.
 */
package seltato;

import welroren.mobile.portal.bo.LastPortalLogin;

public class LastPortalLoginDao extends AbstractDao<LastPortalLogin> {

  public LastPortalLoginDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected LastPortalLogin create() {
    return new LastPortalLogin();
  }
}
