package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.AutoGenCertCond;

/**
 * Data access for AutoGenCertCond rows.
 */
public class AutoGenCertCondDao extends AbstractDao<AutoGenCertCond> {

  public AutoGenCertCondDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected AutoGenCertCond create() {
    return new AutoGenCertCond();
  }

  /** The conditions matching the pattern. */
  public List<AutoGenCertCond> findList(AutoGenCertCond pattern, Connection connection) throws SQLException, ServiceException {
    return findByExample(pattern, connection);
  }

  /**
   * The certificate profile for users of the org with the e-mail address: that of the org's
   * condition for the address's domain, else that of its condition without a domain, else null.
   */
  public Long findCertProfileId(Long orgId, String email, Connection connection) throws SQLException, ServiceException {
    AutoGenCertCond pattern = new AutoGenCertCond();
    pattern.setOrgId(orgId);
    String domain = email == null ? null : email.substring(email.lastIndexOf('@') + 1);
    Long anyDomain = null;
    for (AutoGenCertCond cond : findByExample(pattern, connection)) {
      String condDomain = cond.getEMailDomain();
      if (condDomain == null || condDomain.trim().isEmpty()) {
        anyDomain = cond.getCertProfileId();
      } else if (condDomain.trim().replaceFirst("^@", "").equalsIgnoreCase(domain)) {
        return cond.getCertProfileId();
      }
    }
    return anyDomain;
  }
}
