package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;

/**
 * Data access for the extended key usages of certificate profiles.
 */
public class ExtKeyUsgDao extends AbstractDao<CrtProfExtKeyUsg> {

	public ExtKeyUsgDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected CrtProfExtKeyUsg create() {
		return new CrtProfExtKeyUsg();
	}

	public List<CrtProfExtKeyUsg> findByCertProfile(CrtProfExtKeyUsg pattern, Connection connection)
			throws SQLException, ServiceException {
		return find(pattern, connection);
	}

	/** Inserts the usages as new rows; an ID they hold (a copied profile's) is dropped. */
	public void saveAll(List<CrtProfExtKeyUsg> usages, Connection connection)
			throws ServiceException, FieldValidationException, SQLException {
		for (CrtProfExtKeyUsg usage : usages) {
			save(usage, connection, false);
		}
	}

	public long deleteByCertProfile(CrtProfExtKeyUsg pattern, Connection connection)
			throws ServiceException, SQLException {
		return delete(pattern, connection);
	}
}
