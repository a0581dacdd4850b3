/*
 * Gives registration authorities the inherited AbstractDao operations; create supplies a new empty
 * RegistAuth whenever the base class needs one.
 */
package seltato;

import welroren.ca.certmanage.bo.RegistAuth;

/**
 * Data access for registration authorities.
 */
public class RegistAuthDao extends AbstractDao<RegistAuth> {

	public RegistAuthDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected RegistAuth create() {
		return new RegistAuth();
	}
}
