package seltato;

import welroren.workflow.bo.WflPfDocSigAnnot;

/**
 * Signature annotations of the documents of workflow portfolio steps.
 */
public class WflPfDocSigAnnotDao extends AbstractDao<WflPfDocSigAnnot> {

	public WflPfDocSigAnnotDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WflPfDocSigAnnot create() {
		return new WflPfDocSigAnnot();
	}
}
