package seltato;

import welroren.mobile.portal.bo.SecSignIdGroup;

/**
 * Store for SecSignIdGroup BO's.
 */
public class SecSignIdGroupStore extends BaseStore<SecSignIdGroup> {

    public SecSignIdGroupStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    /**
     * Supplies a fresh, empty SecSignIdGroup. Update keeps the inherited behaviour.
     */
    @Override
    protected SecSignIdGroup newBo() {
        return new SecSignIdGroup();
    }

}
