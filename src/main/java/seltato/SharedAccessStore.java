/*
 * Store for SharedAccess objects; AbstractDao handles persistence while create returns a new empty
 * instance each call.
 */
package seltato;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Store for SharedAccess BO's.
 */
public class SharedAccessStore extends AbstractDao<SharedAccess> {

    public SharedAccessStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected SharedAccess create() {
        return new SharedAccess();
    }

}
