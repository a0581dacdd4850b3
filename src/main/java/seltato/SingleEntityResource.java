package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class SingleEntityResource extends AbstractSingleResource{
  @Override
  protected Set<Integer> getAllowedStatuses(){
    return defaultStatuses;
  }

  @Override
  protected void handleGet(final RequestContext ctx, final Connection db)
    throws SQLException, RestException {
    if(getPathLevel() == 1){
      responseData = loadEntityDetails(getPathIdAt(0), ctx, db);
    } else {
      throw invalidPath();
    }
  }

  @Override
  protected void handlePut(final RequestContext ctx, final Connection db) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(final RequestContext ctx, final Connection db) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  public StringBuilder getTemplate(){
    return null;
  }

}
