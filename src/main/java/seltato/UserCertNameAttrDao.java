/*
 * Reads user certificate name attribute rows through the generic DAO, which builds each row from a
 * blank UsrCrtNameAttr.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.UsrCrtNameAttr;

/**
 * Data access for the name attributes of user certificates.
 */
public class UserCertNameAttrDao extends AbstractDao<UsrCrtNameAttr> {

	public UserCertNameAttrDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UsrCrtNameAttr create() {
		return new UsrCrtNameAttr();
	}

	/**
	 * Hands the pattern straight to the inherited find and adds no filtering or ordering of its
	 * own.
	 */
	public List<UsrCrtNameAttr> findUsrCrtNameAttr(UsrCrtNameAttr pattern, Connection connection) throws SQLException {
		return find(pattern, connection);
	}
}
