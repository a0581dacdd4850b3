/*
 * Data access for SignatureType records; create supplies a fresh empty SignatureType whenever the
 * AbstractDao base needs an instance.
 */
package seltato;

import welroren.bo.SignatureType;

public class SignatureTypeService extends AbstractDao<SignatureType> {
    public SignatureTypeService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected SignatureType create() {
        return new SignatureType();
    }
}
