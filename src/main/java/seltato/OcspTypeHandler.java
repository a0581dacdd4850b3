/*
 * DAO for OcspType whose only own behavior is supplying new OcspType instances.
 */
package seltato;

import welroren.bo.OcspType;

public class OcspTypeHandler extends AbstractDao<OcspType> {
  
  public OcspTypeHandler(RequestContext rc, DaoSettings daoSettings) {
    super(rc, daoSettings);
  }
  
  @Override
  protected OcspType create() {
    return new OcspType();
  }
  
}
