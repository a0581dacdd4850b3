package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;

/**
 * Data access for UserContingent rows; a user's contingent is the one assigned to the user in
 * UsrCntngntAssign (userIdID, userContingentId).
 */
public class UserContingentDao extends AbstractDao<UserContingent> {

  public UserContingentDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected UserContingent create() {
    return new UserContingent();
  }

  /** A new invite code that no contingent holds yet: 8 random characters without look-alikes. */
  public String createInviteCode(Connection connection) throws SQLException, ServiceException {
    String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    while (true) {
      StringBuilder code = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        code.append(alphabet.charAt(RequestContext.getRandom().nextInt(alphabet.length())));
      }
      UserContingent pattern = new UserContingent();
      pattern.setInvitecode(code.toString());
      if (countByExample(pattern, connection) == 0) {
        return code.toString();
      }
    }
  }

  /** The latest contingent assigned to the user, or null. */
  public UserContingent findByUserIdId(Long userIdId, Connection connection) throws SQLException, ServiceException {
    try (PreparedStatement stmt = connection.prepareStatement(
        "SELECT MAX(userContingentId) FROM UsrCntngntAssign WHERE userIdID = ?")) {
      stmt.setObject(1, userIdId);
      try (ResultSet rs = stmt.executeQuery()) {
        rs.next();
        long id = rs.getLong(1);
        return rs.wasNull() ? null : findById(id, connection);
      }
    }
  }

  public UserContingent findBySecSignId(SecSignID secSignId, Connection connection) throws SQLException, ServiceException {
    return findByUserIdId(secSignId.getUserIdId(), connection);
  }

  /** The users assigned to the latest contingent of the user; none when the user has no contingent. */
  public List<Long> listAllowedUserIds(Long userIdId, Connection connection) throws SQLException, ServiceException {
    List<Long> ids = new java.util.ArrayList<>();
    UserContingent contingent = findByUserIdId(userIdId, connection);
    if (contingent == null) {
      return ids;
    }
    try (PreparedStatement stmt = connection.prepareStatement(
        "SELECT DISTINCT userIdId FROM UsrCntngntAssign WHERE userContingentId = ?")) {
      stmt.setObject(1, contingent.getId());
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getLong(1));
        }
      }
    }
    return ids;
  }

  /** Whether a contingent is assigned to the user. */
  public boolean hasContingent(Long userIdId, Connection connection) throws SQLException, ServiceException {
    return findByUserIdId(userIdId, connection) != null;
  }
}
