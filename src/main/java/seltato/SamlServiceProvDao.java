package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;

/**
 * Data access for SamlServiceProv rows.
 */
public class SamlServiceProvDao extends AbstractDao<SamlServiceProv> {

  public SamlServiceProvDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SamlServiceProv create() {
    return new SamlServiceProv();
  }

  /** The service providers matching the pattern. */
  public List<SamlServiceProv> findProviders(SamlServiceProv pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }

  /**
   * Whether a SAML response may be made for the SecSign ID at the service provider: it allows all
   * users, or the user (userIdId, else found by name in the provider's org) is a member of one of
   * its user groups.
   */
  public boolean isSamlResponseAllowed(long serviceProvId, String secSignId, Long userIdId, Connection connection) throws ServiceException {
    try {
      SamlServiceProv provider = findById(serviceProvId, connection);
      if (provider == null) {
        return false;
      }
      if (Boolean.TRUE.equals(provider.getAllUsersAllowed())) {
        return true;
      }
      if (userIdId == null) {
        SecSignID user = new SecSignIdDao(requestContext, daoSettings).findByName(secSignId, provider.getOrgId(), true, connection);
        userIdId = user == null ? null : user.getUserIdId();
      }
      if (userIdId == null) {
        return false;
      }
      SamlSPUserGroup pattern = new SamlSPUserGroup();
      pattern.setAttribute("SamlServiceProvID", serviceProvId);
      Set<Long> groupIds = new UserGroupDao(requestContext, daoSettings).getGroupIdsOfUser(userIdId, connection);
      for (SamlSPUserGroup group : new SamlSpUserGroupDao(requestContext, daoSettings).findByExample(pattern, connection)) {
        if (groupIds.contains(group.getUserGroupId())) {
          return true;
        }
      }
      return false;
    } catch (SQLException e) {
      throw new ServiceException("Cannot read the user groups of SAML service provider " + serviceProvId + ": " + e.getMessage(), e);
    }
  }
}
