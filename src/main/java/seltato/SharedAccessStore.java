package seltato;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Store for SharedAccess BO's.
 */
public class SharedAccessStore extends BaseStore<SharedAccess> {

    public SharedAccessStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    /**
     * Supplies a fresh, empty SharedAccess. Update keeps the inherited behaviour.
     */
    @Override
    protected SharedAccess newBo() {
        return new SharedAccess();
    }

}
