package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Data access for SoftSignUnit rows.
 */
public class SoftSignUnitDao extends AbstractDao<SoftSignUnit> {

  public SoftSignUnitDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SoftSignUnit create() {
    return new SoftSignUnit();
  }

  /**
   * The soft sign units of the user (or SecSign ID) in the org, newest first; a null filter
   * matches all. Inactive units only where includeInactive is set, and where asked only units
   * with a certificate or only activated ones. sealOnly selects seal units (true) or others (false).
   */
  public List<SoftSignUnit> getSoftSignUnits(boolean includeInactive, Long userIdId, Long secSignIdId, Long orgId,
      boolean withCertificate, boolean activatedOnly, Boolean sealOnly, Connection connection) throws SQLException {
    SoftSignUnit pattern = new SoftSignUnit();
    pattern.setAttribute("userIdId", userIdId);
    pattern.setAttribute("secSignIdId", secSignIdId);
    pattern.setAttribute("orgId", orgId);
    pattern.setAttribute("sealOnly", sealOnly);
    if (!includeInactive) {
      pattern.setAttribute("active", Boolean.TRUE);
    }
    List<String> notNull = new ArrayList<>();
    if (withCertificate) {
      notNull.add("certificate");
    }
    if (activatedOnly) {
      notNull.add("activationDate");
    }
    pattern.setNotNullFields(notNull.toArray(new String[0]));
    pattern.setOrderBy("SoftSignUnitId DESC");
    return findByExample(pattern, connection);
  }

  /**
   * Opens the soft sign unit that the remote signature provider names (its sign unit ID) for
   * sealing; the caller closes it.
   */
  public SignUnit createSignUnit(welroren.secpki.bo.RemoteSigProv provider, Connection connection) throws SQLException, ServiceException {
    SigningUnitFactory units = new SigningUnitFactory(requestContext, daoSettings);
    SoftSignUnit unit = provider.getSignUnitId() == null ? null : units.getSoftSignUnit(provider.getSignUnitId(), connection);
    if (unit == null) {
      throw new ServiceException("The remote signature provider '" + provider + "' has no soft sign unit.");
    }
    return units.open(unit, false, connection);
  }
}
