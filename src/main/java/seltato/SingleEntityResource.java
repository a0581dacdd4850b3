/*
 * Read-only REST resource: a GET with exactly one path parameter loads the details of the entity
 * with that id into data. POST, PUT and DELETE are rejected as method not allowed, and no HTML
 * index page is offered.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class SingleEntityResource extends AbstractSingleResource{
  @Override
  protected Set<Integer> getAllowedRequestTypes(){
    return ROLES_1345;
  }

  @Override
  protected void handleGet(final RequestContext ctx, final Connection db)
    throws SQLException, RestException {
    if(getPathParamCount() == 1){
      data = loadEntityDetails(getPathParamAsLong(0), ctx, db);
    } else {
      throw wrongParameterCountException();
    }
  }

  @Override
  protected void handlePostOrPut(final RequestContext ctx, final Connection db) throws RestException {
    throw methodNotAllowedException();
  }

  @Override
  protected void handleDelete(final RequestContext ctx, final Connection db) throws RestException {
    throw methodNotAllowedException();
  }

  @Override
  public StringBuilder getIndexPage(){
    return null;
  }

}
