package seltato;

/**
 * Schema checker for the tables outside of the business objects: the version table SecPKIDBVersion
 * that ConnectionPool probes on every connection.
 */
public class AdditionalSchemaChecker extends AbstractSchemaChecker<Entity> {

  public AdditionalSchemaChecker(RequestContext rc, DaoSettings daoSettings, String blName, String schemaName) {
    super(rc, daoSettings, blName, schemaName);
  }

  @Override
  protected Entity create() {
    return new Entity() {
      private static final long serialVersionUID = 1L;

      @Override
      public String[] defAttributes() {
        return new String[] { "version" };
      }

      @Override
      public String getTableName() {
        return "SecPKIDBVersion";
      }

      @Override
      public String getKeyAttribute() {
        return "SecPKIDBVersionId";
      }
    };
  }
}
