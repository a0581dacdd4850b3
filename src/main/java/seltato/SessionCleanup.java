package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Cleans up after a user whose session ends: the signature portfolios the user still holds
 * locked are checked in again.
 */
public class SessionCleanup {

    private final SecSignWebHandler handler;

    public SessionCleanup(SecSignWebHandler handler) {
        this.handler = handler;
    }

    public void cleanUp(Long userIdId, RequestContext reqContext, Connection connection) throws RestException, SQLException, ServiceException {
        new PortfolioLockResource(handler).checkInUserPortfolios(userIdId, reqContext, connection);
    }
}
