/*
 * Schema checker bound to XaipCont; it adds only create(), and checkAllBlsMatchSchema runs it
 * first with null DAO settings.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipCont;

public class XaipContSchemaChecker extends AbstractSchemaChecker<XaipCont> {
  
  public XaipContSchemaChecker(RequestContext rc, DaoSettings daoSettings, String blName, String schemaName) {
    super(rc, daoSettings, blName, schemaName);
  }
  
  @Override
  protected XaipCont create() {
    return new XaipCont();
  }

}
