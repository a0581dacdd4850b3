package seltato;

import welroren.mobile.bo.SamlSPUserGroup;

/**
 * Data access for the user groups that users logged in to a SAML service provider join.
 */
public class SamlSpUserGroupDao extends AbstractDao<SamlSPUserGroup> {

	public SamlSpUserGroupDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlSPUserGroup create() {
		return new SamlSPUserGroup();
	}
}
