/*
 * Data access for SignDataType records; create supplies a fresh empty SignDataType whenever the
 * AbstractDao base needs an instance.
 */
package seltato;

import welroren.bo.SignDataType;

public class SignDataTypeService extends AbstractDao<SignDataType> {
    public SignDataTypeService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }


    @Override
    protected SignDataType create() {
        return new SignDataType();
    }
}
