package seltato;

import welroren.dave.bo.CryptoAlg;

/**
 * Data access for the cryptographic algorithms and their suitability.
 */
public class CryptoAlgDao extends AbstractDao<CryptoAlg> {

	public CryptoAlgDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected CryptoAlg create() {
		return new CryptoAlg();
	}
}
