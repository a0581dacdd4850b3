package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Data access for SecSignID rows: the accounts found by name or by user, and their e-mail address
 * kept in the user's IdProfile.
 */
public class SecSignIdDao extends AbstractDao<SecSignID> {

  public SecSignIdDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SecSignID create() {
    return new SecSignID();
  }

  /** The account with the given name in any org, case ignored, or null. */
  public SecSignID findByName(String name, Connection connection) throws SQLException, ServiceException {
    return findByName(name, null, true, connection);
  }

  /** The account with the given name, in the given org if one is given, or null. */
  public SecSignID findByName(String name, Long orgId, boolean ignoreCase, Connection connection) throws SQLException, ServiceException {
    if (name == null) {
      return null;
    }
    SecSignID pattern = new SecSignID();
    pattern.setOrgId(orgId);
    if (ignoreCase) {
      try {
        pattern.addWhereFunctionPattern("UserName", Entity.FUNCTION_LOWER);
        pattern.addCondition("UserName", Entity.EQUAL, name.toLowerCase());
      } catch (InvalidStateException | DatabaseException e) {
        throw new ServiceException(e.getMessage(), e);
      }
    } else {
      pattern.setUserName(name);
    }
    return findFirst(pattern, connection);
  }

  public SecSignID lookupSecSignId(String name, Long orgId, boolean ignoreCase, Connection connection) throws SQLException, ServiceException {
    return findByName(name, orgId, ignoreCase, connection);
  }

  public SecSignID findSecSignId(String name, Long orgId, boolean ignoreCase, Connection connection) throws SQLException, ServiceException {
    return findByName(name, orgId, ignoreCase, connection);
  }

  public SecSignID getByName(String name, Long orgId, boolean ignoreCase, Connection connection) throws SQLException, ServiceException {
    return findByName(name, orgId, ignoreCase, connection);
  }

  /** The account of the user (UserIdId), or null. */
  public SecSignID findByUserId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    if (userIdId == null) {
      return null;
    }
    SecSignID pattern = new SecSignID();
    pattern.setUserIdId(userIdId);
    return findFirst(pattern, connection);
  }

  public SecSignID findByUserIdId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserId(userIdId, connection);
  }

  public SecSignID getByUserId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserId(userIdId, connection);
  }

  /** The user (UserIdId) of the account with the given name in the org, or null. */
  public Long findUserIdByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    SecSignID found = findByName(name, orgId, true, connection);
    return found == null ? null : found.getUserIdId();
  }

  public Long lookupUserIdIdByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    return findUserIdByName(name, orgId, connection);
  }

  /** Like findUserIdByName, but an unknown name is an error. */
  public long findIdByUserName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    Long userIdId = findUserIdByName(name, orgId, connection);
    if (userIdId == null) {
      throw new ServiceException("Unknown SecSign ID '" + name + "'.");
    }
    return userIdId;
  }

  /** The e-mail address in the profile of the account's user, or null. */
  public String findEmail(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    IdProfile profile = new IdProfileDao(requestContext, daoSettings).findByUserId(secSignId.getUserIdId(), connection);
    return profile == null ? null : profile.getEmailAddress();
  }

  public String getEmail(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findEmail(secSignId, connection);
  }

  public String getEmailAddress(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findEmail(secSignId, connection);
  }

  /** Stores the e-mail address in the profile of the account's user. */
  public void saveEmailAddress(SecSignID secSignId, String emailAddress, Connection connection) throws SQLException, ServiceException {
    IdProfile values = new IdProfile();
    values.setEmailAddress(emailAddress);
    IdProfile match = new IdProfile();
    match.setUserIdId(secSignId.getUserIdId());
    try {
      update(values, match, connection);
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }
}
