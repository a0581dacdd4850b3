package seltato;

import welroren.ca.certmanage.bo.RegASmartCrdProf;

/**
 * Data access for the smartcard profiles assigned to registration authorities.
 */
public class RegASmartCrdProfDao extends AbstractDao<RegASmartCrdProf> {

	public RegASmartCrdProfDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected RegASmartCrdProf create() {
		return new RegASmartCrdProf();
	}
}
