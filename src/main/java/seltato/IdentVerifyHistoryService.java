package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.IdentVerifyHstry;

/**
 * The history of the identity verification processes that users start at remote signature
 * providers: one row for each process, with the org, the user (or the external user name), the
 * process ID and type, the client's address and user agent.
 */
public class IdentVerifyHistoryService extends AbstractDao<IdentVerifyHstry> {

    public IdentVerifyHistoryService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected IdentVerifyHstry create() {
        return new IdentVerifyHstry();
    }

    /** A new, not yet stored entry of the org for the user (null for an external user). */
    public IdentVerifyHstry createHistory(Long orgId, Long userIdId, Connection connection) {
        IdentVerifyHstry history = new IdentVerifyHstry();
        history.setOrgId(orgId);
        history.setUserIdId(userIdId);
        return history;
    }

    /** Stores the entry. */
    public void saveHistory(IdentVerifyHstry history, Connection connection) throws DatabaseException, ServiceException, SQLException {
        insert(history, connection);
    }
}
