/*
 * Store for DraftReceiver objects that leaves persistence to AbstractDao, supplying fresh
 * instances through create and routing update to doUpdate with the flag false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.DraftReceiver;

/**
 * Store for DraftReceiver BO's.
 */
public class DraftReceiverStore extends AbstractDao<DraftReceiver> {

    public DraftReceiverStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected DraftReceiver create() {
        return new DraftReceiver();
    }

    @Override
    public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        doUpdate(entity, connection, false);
    }

}
