package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAutoGroup;

/**
 * Data access for the user groups that users logged in by a SAML identity provider join
 * automatically.
 */
public class SamlAutoGroupDao extends AbstractDao<SamlAutoGroup> {

	public SamlAutoGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlAutoGroup create() {
		return new SamlAutoGroup();
	}

	/** @return the auto groups of the identity provider in the organisation */
	public List<SamlAutoGroup> findAutoGroups(Long samlProviderId, Long orgId, Connection connection) throws SQLException, ServiceException {
		SamlAutoGroup pattern = new SamlAutoGroup();
		pattern.setSamlProviderId(samlProviderId);
		pattern.setOrgId(orgId);
		return findByExample(pattern, connection);
	}
}
