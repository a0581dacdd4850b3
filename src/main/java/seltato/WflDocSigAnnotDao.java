/*
 * Gives data access to WflDocSigAnnot entities through AbstractDao, with create supplying new
 * empty instances and insert overridden only to delegate to the base class.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflDocSigAnnot;

public class WflDocSigAnnotDao extends AbstractDao<WflDocSigAnnot>
{
	public WflDocSigAnnotDao(RequestContext rc, DaoSettings daoSettings)
	{
		super(rc, daoSettings);
	}

	@Override
	protected WflDocSigAnnot create()
	{
		return new WflDocSigAnnot();
	}

	@Override
	public void insert(Entity entity, Connection connection)
			throws ServiceException, SQLException, FieldValidationException
	{
		super.insert(entity, connection);
	}
}
