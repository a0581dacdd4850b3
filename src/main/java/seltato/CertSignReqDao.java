/*
 * Ties the generic data access of AbstractDao to CertSignReq, whose new instances create supplies.
 */
package seltato;

import welroren.ca.certmanage.bo.CertSignReq;

/**
 * Data access for certificate signing requests.
 */
public class CertSignReqDao extends AbstractDao<CertSignReq> {

	public CertSignReqDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected CertSignReq create() {
		return new CertSignReq();
	}
}
