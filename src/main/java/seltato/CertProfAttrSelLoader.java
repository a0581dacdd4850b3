package seltato;

import welroren.ca.certmanage.bo.CertProfAttrSel;

/**
 * Data access for CertProfAttrSel entities.
 */
public class CertProfAttrSelLoader extends AbstractDao<CertProfAttrSel> {

  /**
   * Constructor.
   * 
   * @param reqContext
   *          The request context.
   * @param daoSettings
   *          Settings for accessing the DB.
   */
  public CertProfAttrSelLoader(final RequestContext reqContext, final DaoSettings daoSettings) {
    super(reqContext, daoSettings);
  }

  /**
   * @return A new, empty entity.
   */
  @Override
  protected CertProfAttrSel create() {
    // Returns a fresh instance on every call, never a shared one.
    return new CertProfAttrSel();
  }

}
