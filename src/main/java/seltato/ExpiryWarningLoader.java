/*
 * Loads CrtProfExpiryWrn entities through the AbstractDao base class. The base class is given the
 * request context and settings, and it asks create for an empty object to fill.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.CrtProfExpiryWrn;

public class ExpiryWarningLoader extends AbstractDao<CrtProfExpiryWrn> {

    public ExpiryWarningLoader(RequestContext ctx, DaoSettings settings) {
        super(ctx, settings);
    }

    @Override
    protected CrtProfExpiryWrn create() {
        // Each call returns a new, unfilled instance for the base class to populate.
        return new CrtProfExpiryWrn();
    }

    @Override
    public void load(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        // Delegates the whole load to doLoad, passing false as its last argument.
        doLoad(entity, connection, false);
    }
}
