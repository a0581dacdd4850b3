package seltato;

import welroren.mobile.bo.SamlAttrSrvProv;

/**
 * Data access for the SAML response attributes assigned to service providers.
 */
public class SamlAttrSrvProvDao extends AbstractDao<SamlAttrSrvProv> {

	public SamlAttrSrvProvDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlAttrSrvProv create() {
		return new SamlAttrSrvProv();
	}
}
