package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Data access for IdProfile rows, the personal data of a user (UserIdId).
 */
public class IdProfileDao extends AbstractDao<IdProfile> {

  public IdProfileDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected IdProfile create() {
    return new IdProfile();
  }

  /** The profile of the user, or null. */
  public IdProfile findByUserId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    if (userIdId == null) {
      return null;
    }
    IdProfile pattern = new IdProfile();
    pattern.setUserIdId(userIdId);
    return findFirst(pattern, connection);
  }

  public IdProfile findByUserIdId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserId(userIdId, connection);
  }

  public IdProfile findProfile(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserId(userIdId, connection);
  }

  public IdProfile getIdProfile(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserId(userIdId, connection);
  }

  /** The profile of the account's user, or null. */
  public IdProfile findBySecSignId(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return secSignId == null ? null : findByUserId(secSignId.getUserIdId(), connection);
  }

  public IdProfile getIdProfile(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findBySecSignId(secSignId, connection);
  }

  public IdProfile getProfile(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findBySecSignId(secSignId, connection);
  }

  public IdProfile a(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findBySecSignId(secSignId, connection);
  }

  /** Writes the set attributes and null attributes of profile to the profiles matching filter. */
  public long updateProfile(IdProfile profile, IdProfile filter, Connection connection) throws SQLException, ServiceException {
    try {
      return update(profile, filter, connection);
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }
}
