package seltato;

import welroren.user.bo.UserCrtBelongsTo;

/**
 * Data access for the links of user certificates to their users and organisations.
 */
public class UserCrtBelongsToDao extends AbstractDao<UserCrtBelongsTo> {

	public UserCrtBelongsToDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UserCrtBelongsTo create() {
		return new UserCrtBelongsTo();
	}
}
