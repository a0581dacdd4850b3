package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.log.bo.SecPKILogLevel;

/** Data access for the log levels of the servers, one SecPKILogLevel row per server ID. */
public class LogLevelDao extends AbstractDao<SecPKILogLevel> {

  public LogLevelDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SecPKILogLevel create() {
    return new SecPKILogLevel();
  }

  /** The log levels stored for the server, or null. */
  public SecPKILogLevel findByServerId(long serverId, Connection connection) throws SQLException {
    SecPKILogLevel pattern = new SecPKILogLevel();
    pattern.setServerId(serverId);
    return findFirst(pattern, connection);
  }
}
