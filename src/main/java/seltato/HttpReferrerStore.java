/*
 * Store for HttpReferrer objects; AbstractDao handles persistence while create returns a new empty
 * instance each call.
 */
package seltato;

import welroren.mobile.portal.bo.HttpReferrer;

/**
 * Store for HttpReferrer BO's.
 */
public class HttpReferrerStore extends AbstractDao<HttpReferrer> {

    public HttpReferrerStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected HttpReferrer create() {
        return new HttpReferrer();
    }

}
