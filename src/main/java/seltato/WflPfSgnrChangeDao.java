package seltato;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Signer changes (delegations, placeholders) of workflow portfolio steps.
 */
public class WflPfSgnrChangeDao extends AbstractDao<WflPfSgnrChange> {

	public WflPfSgnrChangeDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WflPfSgnrChange create() {
		return new WflPfSgnrChange();
	}
}
