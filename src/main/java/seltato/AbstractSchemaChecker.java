/*
 * Gives DAO subclasses a BL name and schema name fixed at construction. Its static routine checks
 * the database schema by running four checker subclasses and then a remaining-tables check against
 * one connection, and throws if any of them reports a mismatch.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

public abstract class AbstractSchemaChecker<T extends Entity> extends AbstractDao<T> {
  
  private String blName;
  private String schemaName;

  protected AbstractSchemaChecker(RequestContext rc, DaoSettings daoSettings, String blName, String schemaName) {
    super(rc, daoSettings);
    this.blName = blName;
    this.schemaName = schemaName;
  }
  
  @Override
  public String getBlName() {
    return blName;
  }
  
  @Override
  public DatabaseSchema getSchema() {
    // The schema is looked up by name on each call rather than stored.
    return schemaFor(schemaName);
  }

  public static void checkAllBlsMatchSchema(RequestContext rc, DatabaseSchema bl, Connection sConn,
      String blName, String schemaName) throws SQLException {
    Log.debug("Will check whether all BLs match the database schema.");
    // Reset before the checkers run, so that checkRemainingTables receives only what this run has
    // collected.
    AbstractDao.checkedTables = new HashSet<>();
    boolean success = new XaipContSchemaChecker(rc, null, blName, schemaName).matchesSchema(bl, sConn);
    // The non-short-circuit &= means every checker still runs, and can log its details, after an
    // earlier one has failed.
    success &= new XaipDataObjSchemaChecker(rc, null, blName, schemaName).matchesSchema(bl, sConn);
    success &= new XaipMetaDataCatSchemaChecker(rc, null, blName, schemaName).matchesSchema(bl, sConn);
    success &= new AdditionalSchemaChecker(rc, null, blName, schemaName).matchesSchema(bl, sConn);
    // add further types here...
    
    success &= bl.checkRemainingTables(AbstractDao.checkedTables, blName, sConn);
    
    if (!success) {
      throw new SQLException("Not all BLs match the database schema. See the log file for details.");
    }
    Log.info("All BLs match the database schema (or difference tolerated).");
  }
}
