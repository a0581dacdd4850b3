/*
 * Binds AbstractDao to UserCertSource. create() supplies the empty instance, and all database
 * operations are inherited unchanged.
 */
package seltato;

import welroren.user.bo.UserCertSource;

public class UserCertSourceDao extends AbstractDao<UserCertSource>{

    public UserCertSourceDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }


    @Override
    protected UserCertSource create() {
        return new UserCertSource();
    }

}
