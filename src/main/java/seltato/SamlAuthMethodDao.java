/*
 * Stores which authentication methods each SAML service provider allows, as one row per pair of
 * service provider ID and method ID. setAuthMethods replaces a provider's whole set by deleting
 * its rows and then inserting the new ones.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secsignid.saml.SamlSpAuthMethod;

/**
 * Data access for the authentication methods SAML service providers allow.
 */
public class SamlAuthMethodDao extends AbstractDao<SamlSpAuthMethod> {

	public SamlAuthMethodDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlSpAuthMethod create() {
		return new SamlSpAuthMethod();
	}

	/**
	 * Only the service provider ID is set on the example, so the lookup is narrowed by that ID
	 * alone.
	 */
	public List<SamlSpAuthMethod> findByServiceProv(Long serviceProvId, Connection connection) throws SQLException, ServiceException {
		SamlSpAuthMethod pattern = new SamlSpAuthMethod();
		pattern.setServiceProvId(serviceProvId);
		return findByExample(pattern, connection);
	}

	/** Replaces the methods of the service provider by the given ones. */
	public void setAuthMethods(Long serviceProvId, List<Long> authMethodIds, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		SamlSpAuthMethod pattern = new SamlSpAuthMethod();
		pattern.setServiceProvId(serviceProvId);
		// The delete runs before the inserts, so IDs already stored are not kept twice. An empty
		// list leaves the provider with no rows, and a duplicate ID in the list is inserted once
		// per occurrence.
		delete(pattern, connection);
		for (Long authMethodId : authMethodIds) {
			SamlSpAuthMethod method = new SamlSpAuthMethod();
			method.setServiceProvId(serviceProvId);
			method.setAuthMethodId(authMethodId);
			insert(method, connection);
		}
	}
}
