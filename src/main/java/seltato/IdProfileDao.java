package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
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

  /** A profile (not stored) with the name, company, e-mail address and mobile number of the external user; null for none. */
  public static IdProfile toIdProfile(ExternalUser externalUser) {
    if (externalUser == null) {
      return null;
    }
    IdProfile profile = new IdProfile();
    profile.setFirstName(externalUser.getFirstName());
    profile.setLastName(externalUser.getLastName());
    profile.setCompanyName(externalUser.getCompanyName());
    profile.setEmailAddress(externalUser.getEmailAddress());
    profile.setMobilPhoneNr(externalUser.getMobilePhoneNr());
    return profile;
  }
}
