package seltato;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;

/**
 * Data access for SecSignID rows: the accounts found by name or by user, their e-mail address
 * kept in the user's IdProfile, their password (PBKDF2 hash and salt, both Base64) and the person
 * data of a type linked to the user (ExtPersonData, e.g. 11 the OIDC and 21 the SAML user name).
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

  public SecSignID findByUserIdId(Long userIdId, Connection connection) throws SQLException {
    if (userIdId == null) {
      return null;
    }
    SecSignID pattern = new SecSignID();
    pattern.setUserIdId(userIdId);
    return findFirst(pattern, connection);
  }

  public SecSignID getByUserId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserId(userIdId, connection);
  }

  /** The user (UserIdId) of the account with the given name in the org; an unknown name is an error. */
  public Long findUserIdByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    SecSignID found = findByName(name, orgId, true, connection);
    if (found == null) {
      throw new ServiceException("Unknown SecSign ID '" + name + "'.");
    }
    return found.getUserIdId();
  }

  public Long lookupUserIdIdByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    return findUserIdByName(name, orgId, connection);
  }

  public long findIdByUserName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    return findUserIdByName(name, orgId, connection);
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

  public long findIdByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    return findIdByUserName(name, orgId, connection);
  }

  /** Sets the account's password; a non-null resetPassword is stored as whether it must be changed. */
  public void updatePassword(SecSignID secSignId, String password, Boolean resetPassword, Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    byte[] salt = new byte[16];
    RequestContext.getRandom().nextBytes(salt);
    SecSignID values = new SecSignID();
    values.setSalt(Base64Codec.encode(salt));
    values.setPassword(Base64Codec.encode(hash(password, salt)));
    values.setResetPassword(resetPassword);
    SecSignID match = new SecSignID();
    match.setId(secSignId.getId());
    update(values, match, connection);
    secSignId.setSalt(values.getSalt());
    secSignId.setPassword(values.getPassword());
    if (resetPassword != null) {
      secSignId.setResetPassword(resetPassword);
    }
  }

  public void updatePassword(SecSignID secSignId, String password, boolean resetPassword, Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    updatePassword(secSignId, password, Boolean.valueOf(resetPassword), connection);
  }

  public void updatePassword(SecSignID secSignId, String password, Connection connection) throws SQLException, ServiceException, DatabaseException {
    updatePassword(secSignId, password, (Boolean) null, connection);
  }

  public void changePassword(SecSignID secSignId, String password, boolean resetPassword, Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    updatePassword(secSignId, password, resetPassword, connection);
  }

  /** Whether the password matches the account's stored hash; an account without one matches none. */
  public static boolean isPasswordCorrect(SecSignID secSignId, String password) throws ServiceException {
    if (secSignId.getSalt() == null || secSignId.getPassword() == null || password == null) {
      return false;
    }
    return MessageDigest.isEqual(Base64Codec.decode(secSignId.getPassword()), hash(password, Base64Codec.decode(secSignId.getSalt())));
  }

  private static byte[] hash(String password, byte[] salt) throws ServiceException {
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new ServiceException("Cannot hash the password: " + e.getMessage(), e);
    }
  }

  private AbstractDao<ExtPersonData> personDataDao() {
    return new AbstractDao<ExtPersonData>(requestContext, daoSettings) {
      @Override
      protected ExtPersonData create() {
        return new ExtPersonData();
      }
    };
  }

  /** Replaces the person data of the type of the org's account with the given name by the values. */
  public void setAttribute(String secSignId, Long orgId, int personDataTypeId, String[] values, Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    AbstractDao<ExtPersonData> dao = personDataDao();
    ExtPersonData pattern = new ExtPersonData();
    pattern.setUserIdId(findIdByUserName(secSignId, orgId, connection));
    pattern.setPersonDataTypeId((long) personDataTypeId);
    dao.delete(pattern, connection, false);
    for (String value : values) {
      ExtPersonData data = new ExtPersonData();
      data.setUserIdId(pattern.getUserIdId());
      data.setPersonDataTypeId(pattern.getPersonDataTypeId());
      data.setContent(value);
      dao.insert(data, connection);
    }
  }

  public void assignPersonData(String secSignId, Long orgId, int personDataTypeId, String[] values, Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    setAttribute(secSignId, orgId, personDataTypeId, values, connection);
  }

  /** The first person data of the type of the org's account with the given name, or null. */
  public ExtPersonData findExtPersonData(String secSignId, Long orgId, long personDataTypeId, Connection connection) throws SQLException, ServiceException {
    Long userIdId = findUserIdByName(secSignId, orgId, connection);
    if (userIdId == null) {
      return null;
    }
    ExtPersonData pattern = new ExtPersonData();
    pattern.setUserIdId(userIdId);
    pattern.setPersonDataTypeId(personDataTypeId);
    return personDataDao().findFirst(pattern, connection);
  }

  /** The org's accounts that hold the value as person data of the type. */
  public SecSignID[] findByPersonData(String value, int personDataTypeId, Long orgId, Connection connection) throws SQLException, ServiceException {
    ExtPersonData pattern = new ExtPersonData();
    pattern.setContent(value);
    pattern.setPersonDataTypeId((long) personDataTypeId);
    List<Long> userIdIds = new ArrayList<>();
    for (ExtPersonData data : personDataDao().findByExample(pattern, connection)) {
      userIdIds.add(data.getUserIdId());
    }
    SecSignID accounts = new SecSignID();
    accounts.setOrgId(orgId);
    try {
      accounts.addCondition("UserIdId", Entity.IN, userIdIds);
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
    return findByExample(accounts, connection).toArray(new SecSignID[0]);
  }

  public SecSignID[] findByExternalGuid(String guid, int personDataTypeId, Long orgId, Connection connection) throws ServiceException {
    try {
      return findByPersonData(guid, personDataTypeId, orgId, connection);
    } catch (SQLException e) {
      throw new ServiceException("Cannot look up the accounts of external ID '" + guid + "': " + e.getMessage(), e);
    }
  }

  /** The org's accounts linked to the external SAML user name (person data type 21). */
  public SecSignID[] findByExternalUsername(String externalName, Long orgId, Connection connection) throws ServiceException {
    try {
      return findByPersonData(externalName, 21, orgId, connection);
    } catch (SQLException e) {
      throw new ServiceException("Cannot look up the accounts of external user '" + externalName + "': " + e.getMessage(), e);
    }
  }
}
