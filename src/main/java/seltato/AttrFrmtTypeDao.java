package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAttrFrmtType;

/**
 * Data access for the SAML attribute format types.
 */
public class AttrFrmtTypeDao extends AbstractDao<SamlAttrFrmtType> {

	public AttrFrmtTypeDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlAttrFrmtType create() {
		return new SamlAttrFrmtType();
	}

	public List<SamlAttrFrmtType> listAll(Connection connection) throws SQLException {
		return findAll(connection);
	}

	/** @return the name of the format type, or null when there is none with this ID */
	public String findName(Long id, Connection connection) throws SQLException, ServiceException {
		SamlAttrFrmtType type = findById(id, connection);
		return type == null ? null : type.getName();
	}
}
