package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.bo.Org;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * Data access for Org rows. The lowest org ID seen when the orgs were last listed is kept as the
 * first org, the fallback where no org is known.
 */
public class OrgDao extends AbstractDao<Org> {

  private static volatile Long firstOrgId;

  public OrgDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected Org create() {
    return new Org();
  }

  /** The lowest org ID seen when the orgs were last listed, or null before that. */
  public static Long getFirstOrgId() {
    return firstOrgId;
  }

  /** The org of the calling connection, else the first org in the database. */
  public static Long resolveOrgId(RequestContext context, DaoSettings settings, Connection connection) throws SQLException {
    if (settings != null && settings.getOrgId() != null) {
      return settings.getOrgId();
    }
    Long[] ids = new OrgDao(context, settings).getAllOrgIds(connection);
    return ids.length == 0 ? null : ids[0];
  }

  /** All orgs by ID, in ID order. */
  public Map<Long, Org> getAllOrgs(Connection connection) throws SQLException {
    Org pattern = new Org();
    pattern.setOrderBy(pattern.getKeyAttribute());
    Map<Long, Org> orgs = new LinkedHashMap<>();
    for (Org org : findByExample(pattern, connection)) {
      orgs.put(org.getId(), org);
    }
    if (!orgs.isEmpty()) {
      firstOrgId = orgs.keySet().iterator().next();
    }
    return orgs;
  }

  /** Whether the org is the first org, the one with the lowest ID. */
  public static boolean isFirstOrg(Long orgId, RequestContext context, Connection connection) throws SQLException {
    Long[] ids = new OrgDao(context, null).getAllOrgIds(connection);
    return orgId != null && ids.length > 0 && orgId.equals(ids[0]);
  }

  /** The IDs of all orgs in ascending order. */
  public Long[] getAllOrgIds(Connection connection) throws SQLException {
    return getAllOrgs(connection).keySet().toArray(new Long[0]);
  }

  public Long[] getOrgIds(Connection connection) throws SQLException {
    return getAllOrgIds(connection);
  }

  /** The ID of the org with the short name, or null. */
  public Long findIdByShortName(Connection connection, String shortName) throws SQLException, ServiceException {
    Org pattern = new Org();
    pattern.setShortName(shortName);
    Org found = findFirst(pattern, connection);
    return found == null ? null : found.getId();
  }

  public boolean existsByShortName(String shortName, Connection connection) throws SQLException, ServiceException {
    return findIdByShortName(connection, shortName) != null;
  }

  /**
   * Stores the new org and its SysAdmin user group, with the admin as its member if one is given,
   * and returns the group.
   */
  public UserGroup createOrg(Org org, UserId admin, Connection connection) throws SQLException, ServiceException, DatabaseException {
    insert(org, connection);
    UserGroup group = new UserGroupDao(requestContext, daoSettings).createGroup("SysAdmin", org.getId(), connection);
    if (admin != null) {
      UserRole role = new UserRole();
      role.setUserGroupId(group.getId());
      role.setUserIdId(admin.getId());
      new AbstractDao<UserRole>(requestContext, daoSettings) {
        @Override
        protected UserRole create() {
          return new UserRole();
        }
      }.insert(role, connection);
    }
    return group;
  }
}
