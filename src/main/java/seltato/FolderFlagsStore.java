/*
 * Store for FolderFlags objects; AbstractDao does the persistence, create returns a new empty
 * instance, and update is overridden to call doUpdate with false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderFlags;

/**
 * Store for FolderFlags BO's.
 */
public class FolderFlagsStore extends AbstractDao<FolderFlags> {

    public FolderFlagsStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected FolderFlags create() {
        return new FolderFlags();
    }

    @Override
    public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        doUpdate(entity, connection, false);
    }

}
