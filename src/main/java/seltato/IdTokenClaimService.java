/*
 * Collects the ID token claims linked to an OpenID Connect client. The client's link rows are read
 * through OidcAttrClientDao, and each linked claim is loaded by ID with this class's findById.
 * Only the claims of the requested organisation are kept. Both lookups use the caller's
 * connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;

/**
 * Data access for the ID token claims of the OpenID Connect provider.
 */
public class IdTokenClaimService extends AbstractDao<OidcTokenAttrib> {

	public IdTokenClaimService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OidcTokenAttrib create() {
		return new OidcTokenAttrib();
	}

	/** @return the claims assigned to the client that belong to the organisation */
	public OidcTokenAttrib[] getIdTokenClaims(Long oidcClientId, Long orgId, Connection connection)
			throws SQLException, ServiceException, DatabaseException {
		OidcAttrClient pattern = new OidcAttrClient();
		pattern.setOidcClientId(oidcClientId);
		List<OidcTokenAttrib> claims = new ArrayList<>();
		// Only the client ID is set in the pattern. A new OidcAttrClientDao is built on each call
		// from this DAO's context and settings.
		for (OidcAttrClient link : new OidcAttrClientDao(requestContext, daoSettings).findByExample(pattern, connection)) {
			OidcTokenAttrib claim = findById(link.getOidcTokenAttribId(), connection);
			// A link to a claim that does not exist aborts the whole call instead of being
			// skipped.
			if (claim == null) {
				throw new DatabaseException("The ID token claim " + link.getOidcTokenAttribId() + " of client " + oidcClientId + " does not exist");
			}
			// A null orgId keeps every claim. With orgId 7, only claims whose org is 7 are kept,
			// and claims with a null org are dropped.
			if (orgId == null || orgId.equals(claim.getOrgId())) {
				claims.add(claim);
			}
		}
		return claims.toArray(new OidcTokenAttrib[0]);
	}
}
