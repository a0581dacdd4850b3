package seltato;

import welroren.mobile.bo.MobileDevice;

/**
 * Data access for MobileDevice rows.
 */
public class MobileDeviceDao extends AbstractDao<MobileDevice> {

  public MobileDeviceDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected MobileDevice create() {
    return new MobileDevice();
  }
}
