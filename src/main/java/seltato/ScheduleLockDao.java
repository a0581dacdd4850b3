package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.ScheduleLock;

/**
 * Schedule lock database access.
 */
public class ScheduleLockDao extends AbstractDao<ScheduleLock> {

  /**
   * {@inheritDoc}
   */
  public ScheduleLockDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ScheduleLock create() {
    return new ScheduleLock();
  }

  /**
   * Stores an instance in the database.
   *
   * @param obj        object instance.
   * @param connection database connection.
   * @throws ServiceException         store error.
   * @throws SQLException             exception accessing the db
   * @throws FieldValidationException a field value is invalid.
   */
  @Override
  public void store(final Entity obj, final Connection connection) throws ServiceException, SQLException, FieldValidationException {
    // Stores with the entity's own column list rather than a fixed one.
    final String[] fields = getColumns(obj);
    storeWithColumns(obj, fields, obj.defAttributes(), obj.defAttributes(), false, connection);
  }

  /**
   * Stores all instances, delegating to the base implementation with the last flag set to false.
   *
   * @throws DatabaseException
   * @throws ServiceException
   * @throws SQLException
   */
  @Override
  protected void storeAll(final List<? extends Entity> localList, final boolean validateData, final int cntOfProps, final Connection connection)
      throws DatabaseException, ServiceException, SQLException {
    // Calls the five-argument overload; leaving off the last argument would make this method call
    // itself.
    storeAll(localList, validateData, cntOfProps, connection, false);
  }

}
