/*
 * Lists an organisation's logos on GET and deletes one logo by ID on DELETE. Uploads are inherited
 * from LogoFontCustomization, so POST or PUT can still store logos and fonts. After a delete, the
 * theme's cached configuration and images are cleared.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class LogoCustomization extends LogoFontCustomization {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    data = loadLogos(requestContext, dbConn);
  }
  
  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // Exactly one path parameter, the logo ID, is accepted; any other count is rejected.
    if (getPathParamCount() == 1) {
      Long id = getPathParamAsLong(0);
      LogoDao logoDao = new LogoDao(requestContext, getDataAccess());
      logoDao.delete(id, getOrgId(), dbConn);
      // Clears configuration as well as images, because a deleted logo may be the one assigned in
      // the organisation's configuration.
      requestContext.getOrgTheme(getOrgId()).clearConfigAndImages(dbConn);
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
