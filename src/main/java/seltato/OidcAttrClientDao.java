package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.OidcAttrClient;

/**
 * Data access for the ID token claims assigned to OpenID Connect clients.
 */
public class OidcAttrClientDao extends AbstractDao<OidcAttrClient> {

	public OidcAttrClientDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OidcAttrClient create() {
		return new OidcAttrClient();
	}

	/**
	 * @param claim a filter whose ID is the ID of the ID token claim
	 * @return how many clients carry the claim
	 */
	public long countUsages(OidcAttrClient claim, Connection connection) throws SQLException, ServiceException, DatabaseException {
		if (claim.getId() == null) {
			throw new DatabaseException("The ID token claim has no ID");
		}
		OidcAttrClient pattern = new OidcAttrClient();
		pattern.setOidcTokenAttribId(claim.getId());
		return countByExample(pattern, connection);
	}
}
