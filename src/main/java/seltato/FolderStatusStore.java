/*
 * Store for FolderStatus objects; persistence comes from AbstractDao, create returns a new empty
 * instance, and update calls doUpdate with the flag false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderStatus;

/**
 * Store for FolderStatus BO's.
 */
public class FolderStatusStore extends AbstractDao<FolderStatus> {

    public FolderStatusStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected FolderStatus create() {
        return new FolderStatus();
    }

    @Override
    public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        doUpdate(entity, connection, false);
    }

}
