/*
 * Lists an organisation's uploaded fonts on GET and deletes one font by ID on DELETE. Each
 * deletion clears the fonts cached in the organisation's theme so later reads see the change.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class FontCustomization extends AbstractPatternHandler {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    data = loadFonts(requestContext, dbConn);
  }
  
  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // Exactly one path parameter, the font ID, is accepted; any other count is rejected.
    if (getPathParamCount() == 1) {
      Long id = getPathParamAsLong(0);
      FontDao fontDao = new FontDao(requestContext, getDataAccess());
      fontDao.delete(id, getOrgId(), dbConn);
      // Runs after the delete so the theme reloads its fonts without the removed entry.
      requestContext.getOrgTheme(getOrgId()).clearFonts(dbConn);
    } else {
      throw wrongParameterCountException();
    } 
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_1345;
  }

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_logo_font.html");
  }
  
}
