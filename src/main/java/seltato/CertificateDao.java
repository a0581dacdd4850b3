/*
 * Reads UserCertificate rows either by example or by a set of keys, and reads UserCrtBelongsTo
 * assignment rows through a one-off AbstractDao bound to that type. Every lookup ends in
 * findByExample on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;

/**
 * Data access for UserCertificate rows.
 */
public class CertificateDao extends AbstractDao<UserCertificate> {

  public CertificateDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected UserCertificate create() {
    return new UserCertificate();
  }

  /** The certificates matching the pattern. */
  public List<UserCertificate> findCertificates(UserCertificate pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }

  /** The certificates with the keys. */
  public List<UserCertificate> findCertificates(Long[] ids, Connection connection) throws SQLException, ServiceException {
    UserCertificate pattern = new UserCertificate();
    try {
      // The ids array becomes an IN criterion on the key attribute; a DatabaseException from
      // building it is rewrapped, so callers see only SQLException or ServiceException.
      pattern.addCriterion(pattern.getKeyAttribute(), Entity.IN, ids);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot select certificates by key: " + e.getMessage(), e);
    }
    return findByExample(pattern, connection);
  }

  /** The assignments of certificates to users that match the pattern. */
  public List<UserCrtBelongsTo> findCertificates(UserCrtBelongsTo pattern, Connection connection) throws SQLException, ServiceException {
    // This class is typed to UserCertificate, so an anonymous subclass that shares this DAO's
    // request context and settings queries the other entity type.
    return new AbstractDao<UserCrtBelongsTo>(requestContext, daoSettings) {
      @Override
      protected UserCrtBelongsTo create() {
        return new UserCrtBelongsTo();
      }
    }.findByExample(pattern, connection);
  }
}
