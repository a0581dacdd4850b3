/*
 * Store for SecSnIdGroupMbr objects that relies on AbstractDao for persistence, supplies new empty
 * instances through create, and overrides update to call doUpdate with the flag false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.SecSnIdGroupMbr;

/**
 * Store for SecSnIdGroupMbr BO's.
 */
public class SecSnIdGroupMbrStore extends AbstractDao<SecSnIdGroupMbr> {

    public SecSnIdGroupMbrStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected SecSnIdGroupMbr create() {
        return new SecSnIdGroupMbr();
    }

    @Override
    public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        doUpdate(entity, connection, false);
    }

}
