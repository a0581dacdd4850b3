package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The items that the users of an org confirm, rows of ConfirmationItem (orgId, itemText, active). */
public class ConfirmationItemDao {

  public ConfirmationItemDao(RequestContext requestContext, DaoSettings daoSettings) {
  }

  /** Whether the org has an active confirmation item. */
  public boolean isEnabledForOrg(Long orgId, Connection connection) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM ConfirmationItem WHERE orgId = ? AND active = TRUE")) {
      stmt.setObject(1, orgId);
      try (ResultSet rs = stmt.executeQuery()) {
        return rs.next();
      }
    }
  }
}
