package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.portal.bo.PortalApiApp;

/**
 * The {@link PortalApiAppDao} encapsulates the database access objects used
 * to access applications using the portal API.
 */
public class PortalApiAppDao extends AbstractDao<PortalApiApp> {

  public PortalApiAppDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected PortalApiApp create() {
    return new PortalApiApp();
  }

  /**
   * Finds the portal API application that has the specified application ID from the database.
   *
   *
   * @param applicationId The application ID to search for.
   * @param connection    The database connection to use.
   *
   * @return The portal API application that has the {@code applicationId}, or
   * {@code null} if no such application was found.
   *
   * @throws SQLException     If failure is thrown from the database.
   * @throws ServiceException If more than one application has the {@code applicationId}.
   */
  public PortalApiApp findByApplicationId(String applicationId, Connection connection)
    throws SQLException, ServiceException {

    // Probe for a query by example. Only the application ID is set on it, so that is the one value
    // the lookup is built from.
    PortalApiApp application = new PortalApiApp();
    application.setApplicationId(applicationId);
    List results = findByExample(application, connection);
    // No match is a normal outcome and yields null, not an exception.
    if (results.isEmpty()) return null;
    // Application IDs are treated as unique. Two or more matches raise a ServiceException naming
    // the count, rather than returning an arbitrary one.
    if (results.size() != 1) {
      throw new ServiceException("Found " + results.size() +
        " entries for an application with the application ID '" + applicationId + "'.");
    }
    return (PortalApiApp) results.get(0);
  }
}
