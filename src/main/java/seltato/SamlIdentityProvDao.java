package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * The SAML identity providers of an organisation, and the one every login of the organisation is
 * sent to: the active provider that login.global.idp of the configuration names.
 */
public class SamlIdentityProvDao extends SamlProviderLookup {

	public SamlIdentityProvDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	/** The org's global identity provider, or null if login.global.idp names no active provider of the org. */
	public SamlIdentityProv findGlobalIdp(Long orgId, Connection connection) throws ServiceException {
		String name = requestContext.getConfig().get("login.global.idp", null);
		if (name == null || name.isEmpty())
			return null;
		try {
			List<SamlIdentityProv> found = findProviders(name, Boolean.TRUE, orgId, connection);
			return found.isEmpty() ? null : found.get(0);
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the SAML identity provider '" + name + "': " + e.getMessage(), e);
		}
	}
}
