package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAutoGroup;

/**
 * Data access for the user groups that users logged in by an OIDC identity provider join
 * automatically.
 */
public class OidcAutoGroupService extends AbstractDao<OidcAutoGroup> {

	public OidcAutoGroupService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OidcAutoGroup create() {
		return new OidcAutoGroup();
	}

	/** @return the auto groups of the identity provider in the organisation */
	public List<OidcAutoGroup> findAutoGroups(Long identityProvId, Long orgId, Connection connection) throws SQLException, ServiceException {
		OidcAutoGroup pattern = new OidcAutoGroup();
		pattern.setOidcIdentityProvId(identityProvId);
		pattern.setOrgId(orgId);
		return findByExample(pattern, connection);
	}
}
