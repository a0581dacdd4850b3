package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * Finds the SAML identity providers of an organisation, e.g. to offer them on the login page.
 */
public class SamlProviderLookup extends AbstractDao<SamlIdentityProv> {

	public SamlProviderLookup(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlIdentityProv create() {
		return new SamlIdentityProv();
	}

	/**
	 * @param name the provider's name, null for any
	 * @param active true for the active providers only, null for all
	 */
	public List<SamlIdentityProv> findProviders(String name, Boolean active, Long orgId, Connection connection)
			throws SQLException, ServiceException {
		SamlIdentityProv pattern = new SamlIdentityProv();
		pattern.setName(name);
		pattern.setActive(active);
		pattern.setOrgId(orgId);
		return findByExample(pattern, connection);
	}
}
