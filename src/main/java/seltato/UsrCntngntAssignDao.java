package seltato;

import welroren.user.bo.UsrCntngntAssign;

/**
 * Data access for the assignments of user contingents to users.
 */
public class UsrCntngntAssignDao extends AbstractDao<UsrCntngntAssign> {

	public UsrCntngntAssignDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UsrCntngntAssign create() {
		return new UsrCntngntAssign();
	}
}
