/*
 * Loads external LDAP directory rows by example and turns them into LdapConnector objects.
 * findActive builds a pattern from the org ID and the active flag. getConnectors filters those
 * rows by use case and converts each with toConnector. createConnector resolves one directory, by
 * its ID or, when allowed, as the first active one, and throws ServiceException when none is
 * found. The remaining public methods pass their arguments straight to createConnector or
 * getConnectors.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Data access for ExtLdapDir rows.
 */
public class ExtLdapDirDao extends AbstractDao<ExtLdapDir> {

  public ExtLdapDirDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected ExtLdapDir create() {
    return new ExtLdapDir();
  }

  /** The directories matching the pattern. */
  public List<ExtLdapDir> search(ExtLdapDir pattern, Connection connection) throws SQLException {
    return findByExample(pattern, connection);
  }

  /** The org's active directories. */
  public List<ExtLdapDir> findActive(Long orgId, Connection connection) throws SQLException {
    // Only the org ID and the active flag are set on the pattern.
    ExtLdapDir pattern = new ExtLdapDir();
    pattern.setOrgId(orgId);
    pattern.setActive(Boolean.TRUE);
    return findByExample(pattern, connection);
  }

  /** A connector to the directory: its URL, admin account, base DNs and attribute names. */
  public static LdapConnector toConnector(ExtLdapDir dir) {
    // The URL is read once and used both for the connector and to decide whether the connection is
    // LDAPS.
    String url = dir.getServerUrl();
    LdapConnector connector = new LdapConnector(dir.getId(), url, dir.getAdminAccount(), dir.getAdminPassword(), dir.getUserBaseDn(),
        dir.getGroupBaseDn(), dir.getUsernamePattern(), url != null && url.toLowerCase().startsWith("ldaps:"));
    // Keeps the whole row on the connector, so fields not passed to the constructor stay
    // reachable.
    connector.setLdapDir(dir);
    return connector;
  }

  /**
   * The connector to the org's directory with the ID; without an ID and with allowImplicitDirId that
   * of the org's first active directory.
   */
  public LdapConnector createConnector(Long extLdapDirId, Long orgId, boolean allowImplicitDirId, Connection connection) throws SQLException, ServiceException {
    ExtLdapDir dir = null;
    // A given ID wins, and allowImplicitDirId is then ignored; the lookup is limited to the org,
    // so an ID from another org yields null.
    if (extLdapDirId != null) {
      dir = findById(extLdapDirId, orgId, connection);
    } else if (allowImplicitDirId) {
      List<ExtLdapDir> active = findActive(orgId, connection);
      // The first entry in the order findActive returns; no active directory leaves dir null.
      dir = active.isEmpty() ? null : active.get(0);
    }
    if (dir == null) {
      // In the implicit case the ID in the message reads "null", e.g. "with ID null of org 7".
      throw new ServiceException("The LDAP directory with ID " + extLdapDirId + " of org " + orgId + " does not exist.");
    }
    return toConnector(dir);
  }

  public LdapConnector getConnector(Long extLdapDirId, Long orgId, boolean allowImplicitDirId, Connection connection) throws SQLException, ServiceException {
    return createConnector(extLdapDirId, orgId, allowImplicitDirId, connection);
  }

  public LdapConnector findConnector(Long extLdapDirId, Long orgId, Connection connection) throws SQLException, ServiceException {
    // Never falls back to an active directory, so a null ID always ends in the ServiceException.
    return createConnector(extLdapDirId, orgId, false, connection);
  }

  public LdapConnector loadConnector(Long extLdapDirId, Long orgId, Connection connection) throws SQLException, ServiceException {
    return createConnector(extLdapDirId, orgId, false, connection);
  }

  /** Connectors to the org's active directories. */
  public List<LdapConnector> findActiveByOrgId(Long orgId, Connection connection) throws SQLException {
    // Use case 0 turns off the use-case filter.
    return getConnectors(0, orgId, connection);
  }

  /** Connectors to the org's active directories that are enabled for the use case; 0 for all. */
  public List<LdapConnector> getConnectors(int useCase, Long orgId, Connection connection) throws SQLException {
    List<LdapConnector> connectors = new ArrayList<>();
    for (ExtLdapDir dir : findActive(orgId, connection)) {
      // With useCase 3, only directories for which isUseCaseEnabled(3) is true are kept; with 0,
      // every active directory is kept.
      if (useCase == 0 || dir.isUseCaseEnabled(useCase)) {
        connectors.add(toConnector(dir));
      }
    }
    return connectors;
  }

  public List<LdapConnector> findActiveDirectories(int useCase, Long orgId, Connection connection) throws SQLException {
    return getConnectors(useCase, orgId, connection);
  }

  public List<LdapConnector> findLdapConnectors(int useCase, Long orgId, Connection connection) throws SQLException {
    return getConnectors(useCase, orgId, connection);
  }

  public List<LdapConnector> getLdapConnectors(int useCase, Long orgId, Connection connection) throws SQLException {
    return getConnectors(useCase, orgId, connection);
  }
}
