/*
 * Reads, saves and resets an organisation's preview colours. The index page is the preview pattern
 * followed by the colours pattern. PatternPreviewButtons reuses this class and changes only the
 * page.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class PatternPreviewColors extends AbstractPatternHandler {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    data.putAll(loadPreviewColors(requestContext, dbConn));
  }
  
  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // Request parameters are converted to a map of strings before saving, unlike the PatternColors
    // handler, which passes them as they are.
    savePreviewColors(ParamMapUtil.toStringMap(getRequestParams()), requestContext, dbConn);
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) 
      throws RestException, ServiceException, SQLException {
    // DELETE resets the preview colours and takes no path parameters.
    resetPreviewColors(requestContext, dbConn);
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_1345;
  }

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_preview.html")
       .append(loadPattern("pattern/pattern_custom_colors.html"));
  }
  
}
