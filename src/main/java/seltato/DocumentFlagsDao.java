package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.DocumentFlags;

/**
 * Store for DocumentFlags entities. Each createEntity call returns a new, empty instance, and the
 * two-argument save below always reaches the base store with one fixed flag value.
 */
public class DocumentFlagsDao extends AbstractDao<DocumentFlags> {

  public DocumentFlagsDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected DocumentFlags create() {
    return new DocumentFlags();
  }

  /**
   * Saves the entity through the base store, passing {@code false} as the store's flag.
   *
   * @param entity      The entity to persist.
   * @param connection  The database connection to use.
   *
   * @throws ServiceException          If failure is thrown from the store.
   * @throws FieldValidationException  If failure is thrown from the store.
   * @throws SQLException              If failure is thrown from the store.
   */
  @Override
  public void save(Entity entity, Connection connection)
    throws ServiceException, FieldValidationException, SQLException {

    super.saveEntity(entity, connection, false);
  }
}
