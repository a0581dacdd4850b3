/*
 * Store for SecSignIdGroup objects; AbstractDao handles persistence while create returns a new
 * empty instance each call.
 */
package seltato;

import welroren.mobile.portal.bo.SecSignIdGroup;

/**
 * Store for SecSignIdGroup BO's.
 */
public class SecSignIdGroupStore extends AbstractDao<SecSignIdGroup> {

    public SecSignIdGroupStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected SecSignIdGroup create() {
        return new SecSignIdGroup();
    }

}
