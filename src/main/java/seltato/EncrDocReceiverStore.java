/*
 * Store for EncrDocReceiver objects that relies on AbstractDao for persistence and only supplies
 * new empty instances through create.
 */
package seltato;

import welroren.mobile.portal.bo.EncrDocReceiver;

/**
 * Store for EncrDocReceiver BO's.
 */
public class EncrDocReceiverStore extends AbstractDao<EncrDocReceiver> {

    public EncrDocReceiverStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected EncrDocReceiver create() {
        return new EncrDocReceiver();
    }

}
