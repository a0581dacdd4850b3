package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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

  /** The devices of the SecSign ID whose device ID hash is the given one. */
  public List<MobileDevice> findByDeviceHash(Long secSignIdKey, byte[] deviceIdHash, Connection connection) throws SeltaToException {
    MobileDevice pattern = new MobileDevice();
    pattern.setSecSignIdKey(secSignIdKey);
    pattern.setDeviceIdHash(deviceIdHash);
    try {
      return findByExample(pattern, connection);
    } catch (SQLException e) {
      throw new SeltaToException("Cannot look up the devices by hash: " + e.getMessage(), e);
    }
  }
}
