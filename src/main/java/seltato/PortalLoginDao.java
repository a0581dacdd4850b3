package seltato;

import welroren.mobile.portal.bo.PortalLogin;

/**
 * Store for PortalLogin entities; save is inherited from the base store unchanged.
 */
public class PortalLoginDao extends BaseStore<PortalLogin> {

  public PortalLoginDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected PortalLogin createEntity() {
    return new PortalLogin();
  }
}
