/*
 * Binds AbstractDao to SoftKeyCACert. create() supplies the empty instance, and all persistence is
 * inherited unchanged.
 */
package seltato;

import welroren.user.bo.SoftKeyCACert;

public class SoftKeyCACertDao extends AbstractDao<SoftKeyCACert>{

    public SoftKeyCACertDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected SoftKeyCACert create() {
        return new SoftKeyCACert();
    }

}
