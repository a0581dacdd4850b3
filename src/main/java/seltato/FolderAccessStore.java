/*
 * Store for FolderAccess objects that leaves persistence to AbstractDao, creating fresh instances
 * in create and overriding update to call doUpdate with the flag false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderAccess;

/**
 * Store for FolderAccess BO's.
 */
public class FolderAccessStore extends AbstractDao<FolderAccess> {

    public FolderAccessStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected FolderAccess create() {
        return new FolderAccess();
    }

    @Override
    public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        doUpdate(entity, connection, false);
    }

}
