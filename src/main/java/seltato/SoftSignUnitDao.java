package seltato;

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
}
