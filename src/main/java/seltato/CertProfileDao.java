package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * Data access for CertProfile rows.
 */
public class CertProfileDao extends AbstractDao<CertProfile> {

  public CertProfileDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected CertProfile create() {
    return new CertProfile();
  }

  /** The profiles matching the pattern. */
  public List<CertProfile> findAllByProfile(CertProfile pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }

  /**
   * The org's profiles by name, or the one with the ID: only active ones, only those for soft keys or
   * for smartcards if asked, and if assignedToUserOnly only those mapped to a registration authority
   * whose admin user group the user (userIdId) is a member of.
   */
  public List<CertProfile> findCertProfiles(Long certProfileId, Long userIdId, Long orgId, boolean activeOnly, boolean assignedToUserOnly,
      boolean softkeysOnly, boolean smartcardsOnly, Connection connection) throws SQLException, ServiceException {
    CertProfile pattern = new CertProfile();
    pattern.setId(certProfileId);
    pattern.setOrgId(orgId);
    pattern.setOrderBy("profileName");
    if (activeOnly) {
      pattern.setActive(Boolean.TRUE);
    }
    if (softkeysOnly) {
      pattern.setAllowForSoftkeys(Boolean.TRUE);
    }
    if (smartcardsOnly) {
      pattern.setAllowForSmartcards(Boolean.TRUE);
    }
    if (assignedToUserOnly) {
      List<Long> ids = new ArrayList<>();
      try (PreparedStatement stmt = connection.prepareStatement("SELECT p.certProfileId FROM RegAuthCrtProf p"
          + " JOIN RegistAuth r ON r.RegistAuthId = p.registrationAuthorityId JOIN UserRole u ON u.userGroupId = r.adminUserGroupId WHERE u.userIdId = ?")) {
        stmt.setObject(1, userIdId);
        try (ResultSet rs = stmt.executeQuery()) {
          while (rs.next()) {
            ids.add(rs.getLong(1));
          }
        }
      }
      try {
        pattern.addCondition(pattern.getPrimaryKeyAttributes(), Entity.IN, ids);
      } catch (DatabaseException e) {
        throw new ServiceException(e.getMessage(), e);
      }
    }
    return findByExample(pattern, connection);
  }
  /** The IDs of the org's profiles that the user administers (see findCertProfiles). */
  public static List<Long> findProfileIds(Long userIdId, Long orgId, Connection connection) throws SQLException, ServiceException {
    List<Long> ids = new ArrayList<>();
    for (CertProfile profile : new CertProfileDao(RequestContext.getInstance(), null).findCertProfiles(null, userIdId, orgId, false, true, false, false, connection)) {
      ids.add(profile.getId());
    }
    return ids;
  }

  /**
   * Where the soft key of a certificate to issue will be kept: a new file name in the soft key
   * store (softkey.dir, else softkeys in the working directory) and a new password for it.
   */
  public CertificateIssueResult prepareIssue(int rsaKeyLength, Long userIdId, String hsmConfig, SecPkiService service, Connection connection) {
    String dir = requestContext.getConfig().get("softkey.dir", "softkeys");
    String name = "softkey-" + userIdId + "-" + SecPkiService.hashIds(java.util.Collections.emptySet(), 12) + ".p12";
    return new CertificateIssueResult(name, SecPkiService.hashIds(java.util.Collections.emptySet(), 16), dir);
  }
}
