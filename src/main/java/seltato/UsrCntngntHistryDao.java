package seltato;

import welroren.user.bo.UsrCntngntHistry;

/**
 * Data access for the history of the user contingents.
 */
public class UsrCntngntHistryDao extends AbstractDao<UsrCntngntHistry> {

	public UsrCntngntHistryDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UsrCntngntHistry create() {
		return new UsrCntngntHistry();
	}
}
