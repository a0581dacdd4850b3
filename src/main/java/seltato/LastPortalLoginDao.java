package seltato;

import welroren.mobile.portal.bo.LastPortalLogin;

/**
 * Store for LastPortalLogin entities; save is inherited from the base store unchanged.
 */
public class LastPortalLoginDao extends BaseStore<LastPortalLogin> {

  public LastPortalLoginDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected LastPortalLogin createEntity() {
    return new LastPortalLogin();
  }
}
