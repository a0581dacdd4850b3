/*
 * Store for FolderStatusHstry objects built on AbstractDao: create hands back a new empty instance
 * each call, and update always delegates to doUpdate with the flag false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.FolderStatusHstry;

/**
 * Store for FolderStatusHstry BO's.
 */
public class FolderStatusHstryStore extends AbstractDao<FolderStatusHstry> {

    public FolderStatusHstryStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected FolderStatusHstry create() {
        return new FolderStatusHstry();
    }

    @Override
    public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        doUpdate(entity, connection, false);
    }

}
