/*
 * Reads, saves and resets an organisation's pattern colours through the colour methods inherited
 * from the handler base class.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PatternColors extends AbstractPatternHandler {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    data.putAll(loadColors(requestContext, dbConn));
  }
  
  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // All request parameters are passed on, so the handler itself chooses no colour keys.
    saveColors(getRequestParams(), requestContext, dbConn);
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // DELETE resets the colours rather than deleting an entry, so it takes no path parameters.
    resetColors(requestContext, dbConn);
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_1345;
  }

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_colors.html");
  }
  
}
