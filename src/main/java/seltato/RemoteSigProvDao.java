package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Data access for RemoteSigProv rows.
 */
public class RemoteSigProvDao extends AbstractDao<RemoteSigProv> {

  public RemoteSigProvDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected RemoteSigProv create() {
    return new RemoteSigProv();
  }

  /** The org's provider with the ID, or null; with activeOnly an inactive one is null too. */
  public RemoteSigProv getRemoteSigProv(Long id, boolean activeOnly, Long orgId, Connection connection) throws SQLException, ServiceException {
    if (id == null) {
      return null;
    }
    RemoteSigProv pattern = pattern(activeOnly, orgId);
    pattern.setId(id);
    return findFirst(pattern, connection);
  }

  public RemoteSigProv getRemoteSigProv(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
    return getRemoteSigProv(id, false, orgId, connection);
  }

  public RemoteSigProv findRemoteSigProv(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
    return getRemoteSigProv(id, false, orgId, connection);
  }

  /** Like getRemoteSigProv; with validation the provider's settings are checked too. */
  public RemoteSigProv requireRemoteSigProv(Long id, boolean activeOnly, Boolean validation, Long orgId, Connection connection) throws SQLException, ServiceException {
    RemoteSigProv provider = getRemoteSigProv(id, activeOnly, orgId, connection);
    if (provider == null) {
      throw new ServiceException("Remote signature provider " + id + " not found.");
    }
    if (Boolean.TRUE.equals(validation)) {
      try {
        provider.validate();
      } catch (FieldValidationException e) {
        throw new ServiceException("Remote signature provider " + id + " is not set up correctly: " + e.getMessage(), e);
      }
    }
    return provider;
  }

  /** The org's providers that serve the remote action type (see isProviderAllowed), e.g. 17 digital seal. */
  public List<RemoteSigProv> getRemoteSigProvs(int actionType, boolean activeOnly, Long orgId, Connection connection) throws SQLException, ServiceException {
    List<RemoteSigProv> providers = findProviders(activeOnly, orgId, connection);
    providers.removeIf(provider -> !isProviderAllowed(provider, actionType));
    return providers;
  }

  /** The org's providers of any of the types. */
  public List<RemoteSigProv> getRemoteSigProvs(int[] types, boolean activeOnly, Long orgId, Connection connection) throws SQLException, ServiceException {
    RemoteSigProv pattern = pattern(activeOnly, orgId);
    List<Long> typeIds = new ArrayList<>();
    for (int type : types) {
      typeIds.add((long) type);
    }
    try {
      pattern.addCondition("remSigProvTypeId", Entity.IN, typeIds);
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
    return findByExample(pattern, connection);
  }

  /** All providers of the org. */
  public List<RemoteSigProv> findProviders(boolean activeOnly, Long orgId, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern(activeOnly, orgId), connection);
  }

  /** The number of the org's active providers of the type. */
  public long countByType(int type, Long orgId, Connection connection) throws SQLException, ServiceException {
    RemoteSigProv pattern = pattern(true, orgId);
    pattern.setRemSigProvTypeId((long) type);
    return countByExample(pattern, connection);
  }

  private static RemoteSigProv pattern(boolean activeOnly, Long orgId) {
    RemoteSigProv pattern = new RemoteSigProv();
    pattern.setAttribute("orgId", orgId);
    if (activeOnly) {
      pattern.setActive(Boolean.TRUE);
    }
    return pattern;
  }

  /**
   * The remote action types (ActionTypeRules) the provider serves: 18 simple, 8 advanced, 9 qualified
   * signature and 17 digital seal, each where it is allowed.
   */
  public static Set<Integer> collectProviderKeys(RemoteSigProv provider) {
    Set<Integer> types = new LinkedHashSet<>();
    String[] flags = { "simpleSigAllowed", "advancedSigAllowed", "qualSigAllowed", "digSealSigAllowed" };
    int[] actionTypes = { 18, 8, 9, 17 };
    for (int i = 0; i < flags.length; i++) {
      if (Boolean.TRUE.equals(provider.getAttribute(flags[i]))) {
        types.add(actionTypes[i]);
      }
    }
    return types;
  }

  /** Whether the provider is left out of the identity checks: one that is not active. */
  public static boolean isExcluded(RemoteSigProv provider) {
    return !Boolean.TRUE.equals(provider.getActive());
  }

  /** Whether the provider serves the remote action type. */
  public static boolean isProviderAllowed(RemoteSigProv provider, int actionType) {
    return collectProviderKeys(provider).contains(actionType);
  }
}
