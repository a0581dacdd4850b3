/*
 * Data access for UserGroupIpRange rows on top of AbstractDao: create supplies the empty object
 * the base class works with. Both finders pass the pattern unchanged to findByExample.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * Data access for UserGroupIpRange rows.
 */
public class UserGroupIpRangeDao extends AbstractDao<UserGroupIpRange> {

  public UserGroupIpRangeDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected UserGroupIpRange create() {
    // Returns a new, empty instance on each call.
    return new UserGroupIpRange();
  }

  /** The IP ranges matching the pattern. */
  public List<UserGroupIpRange> findMatching(UserGroupIpRange pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }

  /**
   * Runs the same query as findMatching: the pattern goes to findByExample as given.
   */
  public List<UserGroupIpRange> findRanges(UserGroupIpRange pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }
}
