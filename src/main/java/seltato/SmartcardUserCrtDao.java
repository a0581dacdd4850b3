package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SmartcardUserCrt;

/**
 * Data access for SmartcardUserCrt records; reading and entity handling come from
 * AbstractDao, and only creation and writing are set here.
 */
public class SmartcardUserCrtDao extends AbstractDao<SmartcardUserCrt> {

    /**
     * Creates a new instance of the object.
     *
     * @param requestContext the request context.
     * @param settings the dao settings.
     */
    public SmartcardUserCrtDao(final RequestContext requestContext, final DaoSettings settings) {
        super(requestContext, settings);
    }

    @Override
    protected SmartcardUserCrt create() {
        // A fresh instance on every call, so no two loaded rows share one object.
        return new SmartcardUserCrt();
    }

    @Override
    public void writeEntity(final Entity obj, final Connection dbConn)
            throws ServiceException, SQLException, FieldValidationException {
        // Every write through this DAO passes false as the third argument; the listed exceptions
        // reach the caller unchanged.
        saveEntity(obj, dbConn, false);
    }
}
