/*
 * Schema checker bound to XaipDataObj; it adds only create(), and checkAllBlsMatchSchema runs it
 * second, after the XaipCont checker.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipDataObj;

public class XaipDataObjSchemaChecker extends AbstractSchemaChecker<XaipDataObj> {
  
  public XaipDataObjSchemaChecker(RequestContext rc, DaoSettings daoSettings, String blName, String schemaName) {
    super(rc, daoSettings, blName, schemaName);
  }
  
  @Override
  protected XaipDataObj create() {
    return new XaipDataObj();
  }

}
