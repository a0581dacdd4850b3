/*
 * Builds a LicenceInfo from row counts of several tables and the start of the current calendar
 * year. Each count runs through one helper on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Counts what the licence limits, as the database holds it, against the licence as it stands.
 */
public class LicenceInfoCollector {

  private final RequestContext requestContext;

  public LicenceInfoCollector(RequestContext requestContext, DaoSettings daoSettings) {
    this.requestContext = requestContext;
  }

  public LicenceInfo collect(Connection connection, LicenceOptions options) throws SQLException {
    LicenceInfo info = new LicenceInfo();
    int total = (int) count("SELECT COUNT(*) FROM UserId", connection);
    info.setTotalAccounts(total);
    // Free accounts are the licence's allowed users minus the counted accounts, floored at zero:
    // 100 allowed and 120 counted gives 0, not -20.
    info.setAvailableAccounts(Math.max(0, requestContext.getLicence().getAllowedUsers() - total));
    info.setMobileAccounts(count("SELECT COUNT(*) FROM SecSignID", connection));
    // Smartcard and Pin rows are counted per distinct userIdId, so a user with several cards
    // counts once.
    info.setSmartcardAccounts(count("SELECT COUNT(DISTINCT userIdId) FROM Smartcard", connection));
    info.setPinAccounts(count("SELECT COUNT(DISTINCT userIdId) FROM Pin", connection));
    info.setExternalUser(count("SELECT COUNT(*) FROM ExternalUser", connection));
    GregorianCalendar yearStart = new GregorianCalendar();
    // Keeps the current year but moves to January 1, 00:00:00, in the default time zone; this set
    // leaves milliseconds, so the next line clears them.
    yearStart.set(yearStart.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
    yearStart.set(Calendar.MILLISECOND, 0);
    info.setCountYearStart(yearStart.getTime());
    return info;
  }

  private static long count(String sql, Connection connection) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
      // A query returning no row counts as 0.
      return rs.next() ? rs.getLong(1) : 0;
    }
  }
}
