/*
 * Reads and updates IdProfile rows through AbstractDao, keyed by the user's ID. Every lookup, by
 * ID or by a SecSignID, ends in findByUserId, which fills a pattern object and hands it to
 * findFirst. getDistinguishedName turns a found profile into a certificate subject name, and
 * toIdProfile builds an unsaved profile from an external user. The methods that take a Connection
 * pass it on to the AbstractDao calls.
 */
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
    // A null ID gives null at once, with no query.
    if (userIdId == null) {
      return null;
    }
    // The pattern has only the user ID set, and findFirst's result is returned as is.
    IdProfile pattern = new IdProfile();
    pattern.setUserIdId(userIdId);
    return findFirst(pattern, connection);
  }

  /** The subject name for the user's certificates from the profile; a ServiceException (404) if the user has no profile. */
  public DistinguishedName getDistinguishedName(long userIdId, Connection connection) throws SQLException, ServiceException {
    IdProfile profile = findByUserId(userIdId, connection);
    if (profile == null) {
      // The 404 status travels with the exception, so a missing profile is reported as not found
      // rather than as a database failure.
      throw new ServiceException(404, "User " + userIdId + " has no profile.");
    }
    DistinguishedName name = new DistinguishedName();
    // Missing parts count as empty, and trim drops the joining space. A first name with a null
    // last name gives "Given " and then "Given". With both null, the result is empty and no common
    // name is set.
    String commonName = ((profile.getFirstName() == null ? "" : profile.getFirstName()) + " "
        + (profile.getLastName() == null ? "" : profile.getLastName())).trim();
    if (!commonName.isEmpty()) {
      name.setCommonName(commonName);
    }
    // Each further attribute is set only when its profile field is non-null, so absent fields stay
    // unset in the name.
    if (profile.getFirstName() != null) {
      name.setGivenName(profile.getFirstName());
    }
    if (profile.getLastName() != null) {
      name.setSurname(profile.getLastName());
    }
    if (profile.getEmailAddress() != null) {
      name.setEmail(profile.getEmailAddress());
    }
    if (profile.getCompanyName() != null) {
      name.setOrganization(profile.getCompanyName());
    }
    if (profile.getDepartment() != null) {
      name.setOrganizationalUnit(profile.getDepartment());
    }
    if (profile.getCity() != null) {
      name.setLocality(profile.getCity());
    }
    if (profile.getState() != null) {
      name.setState(profile.getState());
    }
    if (profile.getCountry() != null) {
      name.setCountry(profile.getCountry());
    }
    return name;
  }

  /**
   * This and the next two methods are the same lookup as findByUserId under other names.
   */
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
    // A null account gives null. Otherwise its user ID goes to findByUserId, which also answers
    // null for a null ID.
    return secSignId == null ? null : findByUserId(secSignId.getUserIdId(), connection);
  }

  /**
   * This overload of getIdProfile takes the account instead of an ID.
   */
  public IdProfile getIdProfile(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findBySecSignId(secSignId, connection);
  }

  public IdProfile getProfile(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findBySecSignId(secSignId, connection);
  }

  /** Writes the set attributes and null attributes of profile to the profiles matching filter. */
  public long updateProfile(IdProfile profile, IdProfile filter, Connection connection) throws SQLException, ServiceException {
    try {
      // The long that update returns is passed through. A DatabaseException is rethrown as a
      // ServiceException with the same message, and the original is kept as the cause.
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
    // Only the five listed fields are copied. Everything else in the new profile is left unset,
    // including its user ID.
    IdProfile profile = new IdProfile();
    profile.setFirstName(externalUser.getFirstName());
    profile.setLastName(externalUser.getLastName());
    profile.setCompanyName(externalUser.getCompanyName());
    profile.setEmailAddress(externalUser.getEmailAddress());
    profile.setMobilPhoneNr(externalUser.getMobilePhoneNr());
    return profile;
  }
}
