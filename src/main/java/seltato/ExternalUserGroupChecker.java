package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Checks whether users may act in an organization: a user is allowed when the name names a SecSign
 * ID of the organization.
 */
public class ExternalUserGroupChecker {

    private final SecSignIdDao dao;

    public ExternalUserGroupChecker(RequestContext requestContext, DaoSettings daoSettings) {
        this.dao = new SecSignIdDao(requestContext, daoSettings);
    }

    /** Whether the user of the name (case ignored) is a user of the org. */
    public boolean isAllowed(String userName, Long orgId, Connection connection) throws SQLException, ServiceException {
        return userName != null && dao.findSecSignId(userName, orgId, true, connection) != null;
    }

    /** Whether at least one of the names is a user of the org. */
    public boolean isAnyAllowed(String[] userNames, boolean ignoreCase, Long orgId, Connection connection) throws SQLException, ServiceException {
        for (String userName : userNames) {
            if (userName != null && dao.findSecSignId(userName, orgId, ignoreCase, connection) != null) {
                return true;
            }
        }
        return false;
    }
}
