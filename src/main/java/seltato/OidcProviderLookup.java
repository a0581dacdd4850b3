package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Finds the OpenID Connect identity providers of an organisation, e.g. to offer them on the login
 * page.
 */
public class OidcProviderLookup extends AbstractDao<OidcIdentityProv> {

	public OidcProviderLookup(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OidcIdentityProv create() {
		return new OidcIdentityProv();
	}

	/** @param active true for the active providers only, null for all */
	public List<OidcIdentityProv> findProviders(Boolean active, Long orgId, Connection connection) throws SQLException, ServiceException {
		OidcIdentityProv pattern = new OidcIdentityProv();
		pattern.setActive(active);
		pattern.setOrgId(orgId);
		return findByExample(pattern, connection);
	}

	/**
	 * @param name the provider's name, null for any
	 * @param id the provider's ID, null for any
	 */
	public List<OidcIdentityProv> findProviders(String name, Boolean active, Long orgId, Long id, Connection connection)
			throws SQLException, ServiceException {
		OidcIdentityProv pattern = new OidcIdentityProv();
		pattern.setName(name);
		pattern.setActive(active);
		pattern.setOrgId(orgId);
		pattern.setId(id);
		return findByExample(pattern, connection);
	}
}
