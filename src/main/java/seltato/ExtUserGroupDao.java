package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;

/**
 * Data access for ExtUserGroup rows, the groups of an external directory service (service type 1
 * LDAP, 2 Azure AD) that an org uses.
 */
public class ExtUserGroupDao extends AbstractDao<ExtUserGroup> {

  public ExtUserGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected ExtUserGroup create() {
    return new ExtUserGroup();
  }

  /** The org's group with the name, or null. */
  /** The groups matching the pattern. */
  public List<ExtUserGroup> listGroups(ExtUserGroup pattern, Connection connection) throws SQLException {
    return findByExample(pattern, connection);
  }

  public ExtUserGroup findByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
    ExtUserGroup pattern = new ExtUserGroup();
    pattern.setName(name);
    pattern.setOrgId(orgId);
    return findFirst(pattern, connection);
  }

  /** The org's group with the name of the directory (referenceId) of the service type; it is stored if there is none. */
  public ExtUserGroup findOrCreate(long serviceType, Long referenceId, String name, Long orgId, Connection connection)
      throws SQLException, ServiceException, FieldValidationException {
    ExtUserGroup group = new ExtUserGroup();
    group.setServiceType(serviceType);
    group.setReferenceId(referenceId);
    group.setName(name);
    group.setOrgId(orgId);
    ExtUserGroup found = findFirst(group, connection);
    if (found != null) {
      return found;
    }
    insert(group, connection);
    return group;
  }

  /** The directory of the group: the LDAP directory (service type 1) or the OIDC identity provider (2); null for others. */
  public ExtUserGroupProvider getProvider(ExtUserGroup group, Connection connection) throws SQLException, ServiceException {
    if (group.isLdapGroup()) {
      return new ExtLdapDirDao(requestContext, daoSettings).findById(group.getReferenceId(), connection);
    }
    if (group.isOidcGroup()) {
      return new OidcIdentityProvDao(requestContext, daoSettings).findById(group.getReferenceId(), connection);
    }
    return null;
  }
}
