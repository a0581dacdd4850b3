/*
 * Schema checker bound to XaipMetaDataCat; it adds only create(), and checkAllBlsMatchSchema runs
 * it third, before AdditionalSchemaChecker and the remaining-tables check.
 */
package seltato;

import welroren.secappserver.archisafe.bo.XaipMetaDataCat;

public class XaipMetaDataCatSchemaChecker extends AbstractSchemaChecker<XaipMetaDataCat> {
  
  public XaipMetaDataCatSchemaChecker(RequestContext rc, DaoSettings daoSettings, String blName, String schemaName) {
    super(rc, daoSettings, blName, schemaName);
  }
  
  @Override
  protected XaipMetaDataCat create() {
    return new XaipMetaDataCat();
  }

}
