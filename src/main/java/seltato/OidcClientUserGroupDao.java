/*
 * Data access for the rows that link OIDC clients to user groups. isAllowed resolves a SecSign ID
 * to its user, reads that user's group IDs once, then scans the client's group rows for any match.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.SecSignID;

/**
 * Data access for OidcClientUsrGroup rows.
 */
public class OidcClientUserGroupDao extends AbstractDao<OidcClientUsrGroup> {

  public OidcClientUserGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected OidcClientUsrGroup create() {
    return new OidcClientUsrGroup();
  }

  /**
   * Whether the org's SecSign ID may log in at the OIDC client: its user is a member of one of the
   * client's user groups.
   */
  public boolean isAllowed(long oidcClientId, String secSignId, Long orgId, Connection connection) throws ServiceException {
    try {
      SecSignID user = new SecSignIdDao(requestContext, daoSettings).findByName(secSignId, orgId, true, connection);
      // An unknown SecSign ID is denied rather than treated as an error.
      if (user == null) {
        return false;
      }
      Long userIdId = user.getUserIdId();
      OidcClientUsrGroup pattern = new OidcClientUsrGroup();
      pattern.setOidcClientId(oidcClientId);
      // The group IDs are fetched into a set once, so each client row costs only one lookup.
      Set<Long> groupIds = new UserGroupDao(requestContext, daoSettings).getGroupIdsOfUser(userIdId, connection);
      // Returns on the first shared group, so a client with no group rows denies every user.
      for (OidcClientUsrGroup group : findByExample(pattern, connection)) {
        if (groupIds.contains(group.getUserGroupId())) {
          return true;
        }
      }
      return false;
    } catch (SQLException e) {
      // SQL failures are wrapped so callers only need to handle ServiceException.
      throw new ServiceException("Cannot read the user groups of OIDC client " + oidcClientId + ": " + e.getMessage(), e);
    }
  }
}
