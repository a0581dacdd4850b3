package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserId;

/**
 * Data access for the user IDs.
 */
public class UserIdDao extends AbstractDao<UserId> {

    public UserIdDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected UserId create() {
        return new UserId();
    }

    /**
     * The user ID with the key; null if there is none, unless throwIfNotFound asks for a
     * ServiceException (code 404) instead.
     */
    public UserId getUserId(Long userIdId, boolean throwIfNotFound, Connection connection) throws SQLException, ServiceException {
        UserId userId = findById(userIdId, connection);
        if (userId == null && throwIfNotFound) {
            throw new ServiceException(404, "UserId '" + userIdId + "' not found.");
        }
        return userId;
    }
}
