package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;

import welroren.mobile.bo.SecSignReqQueueE;

/**
 * Data access for the SecSign ID requests queued for the fallback servers.
 */
public class SecSignReqQueueDao extends AbstractDao<SecSignReqQueueE> {

  public SecSignReqQueueDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SecSignReqQueueE create() {
    return new SecSignReqQueueE();
  }

  /**
   * Keeps, at a fallback server, the requests that another server forwards, in the order of their
   * IDs and under their IDs, those it holds already left out. The batch holds all the sender's
   * requests from startId (from the first when null) on; when it starts after the request this
   * server needs next, none is kept.
   *
   * @return the ID of the request this server needs next
   */
  public Long replicate(SecSignReqQueueE[] requests, Long startId, Connection connection) throws SQLException, ServiceException {
    long next;
    try (PreparedStatement stmt = connection.prepareStatement("SELECT COALESCE(MAX(SecSignReqQueueEId), 0) + 1 FROM SecSignReqQueueE");
        ResultSet rs = stmt.executeQuery()) {
      rs.next();
      next = rs.getLong(1);
    }
    if (requests == null || (startId != null && startId > next)) {
      return next;
    }
    SecSignReqQueueE[] sorted = requests.clone();
    Arrays.sort(sorted, Comparator.comparing(SecSignReqQueueE::getId));
    for (SecSignReqQueueE request : sorted) {
      if (request.getId() >= next) {
        insert(request, connection);
        next = request.getId() + 1;
      }
    }
    return next;
  }
}
