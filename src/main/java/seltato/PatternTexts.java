/*
 * Reads and saves an organisation's pattern texts. DELETE is refused, so texts can be replaced but
 * not reset here. Request types are limited to ROLES_134.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PatternTexts extends AbstractPatternHandler {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    data.putAll(loadTexts(requestContext, dbConn));
  }
  
  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // All request parameters are passed on, so the handler itself chooses no text keys.
    saveTexts(getRequestParams(), requestContext, dbConn);
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) 
      throws RestException {
    throw methodNotAllowedException();
  }
  
  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_134;
  }

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_preview.html")
       .append(loadPattern("pattern/pattern_custom_texts.html"));
  }
  
}
