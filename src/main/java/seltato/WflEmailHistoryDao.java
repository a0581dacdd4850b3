/*
 * Writes WflEmailHistory entries through the inherited insert and folds ServiceException,
 * SQLException and DatabaseException into one ServiceException, so callers handle a single checked
 * type. The one-argument constructor passes null DaoSettings.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflEmailHistory;

public class WflEmailHistoryDao extends AbstractDao<WflEmailHistory>
{
	public WflEmailHistoryDao(RequestContext rc, DaoSettings daoSettings)
	{
		super(rc, daoSettings);
	}
	public WflEmailHistoryDao(RequestContext rc)
	{
		this(rc, (DaoSettings)null);
	}

	@Override
	protected WflEmailHistory create()
	{
		return new WflEmailHistory();
	}

	public void insertHistory(WflEmailHistory history, Connection transactionConnection)
			throws ServiceException
	{
		try
		{
			insert(history, transactionConnection);
		}
		catch (ServiceException | SQLException | DatabaseException ex)
		{
			throw new ServiceException("Cannot insert workflow mail history entry", ex);
		}
	}

}
