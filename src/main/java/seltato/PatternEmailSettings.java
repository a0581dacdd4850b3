/*
 * Serves the HTML pattern page for e-mail settings and no data. GET is accepted but does nothing,
 * POST, PUT and DELETE are refused, and only request types in ROLES_1 are allowed.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class PatternEmailSettings extends RestRequestHandler2 {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    // NOP
  }
  
  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn) 
      throws RestException {
    throw methodNotAllowedException();
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) 
      throws RestException {
    throw methodNotAllowedException();
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_1;
  }

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_email_settings.html");
  }
  
}
