/*
 * Binds AbstractDao to UserCertExpWrn. create() supplies the empty instance, and all persistence
 * behavior comes from the base class.
 */
package seltato;

import welroren.user.bo.UserCertExpWrn;

public class UserCertExpWrnDao extends AbstractDao<UserCertExpWrn> {

    public UserCertExpWrnDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected UserCertExpWrn create() {
        return new UserCertExpWrn();
    }
}
