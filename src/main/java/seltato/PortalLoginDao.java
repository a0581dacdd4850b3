/*
 * Binds the generic data accessor to PortalLogin, with create supplying new instances.
 */
package seltato;

import welroren.mobile.portal.bo.PortalLogin;

public class PortalLoginDao extends AbstractDao<PortalLogin> {

  public PortalLoginDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected PortalLogin create() {
    return new PortalLogin();
  }
}
