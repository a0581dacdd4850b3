/*
 * Binds AbstractDao to UserAgent. create() supplies the empty entity, and every other operation is
 * inherited.
 */
package seltato;

import welroren.user.bo.UserAgent;

public class UserAgentDao extends AbstractDao<UserAgent> {

    public UserAgentDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected UserAgent create() {
        return new UserAgent();
    }
}
