package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigProvAccnt;

/**
 * The accounts that users hold at remote signature providers (shadow accounts): those of internal
 * users carry the user ID, those of external users the external user name.
 */
public class RemSigAccountService extends AbstractDao<RemSigProvAccnt> {

    public RemSigAccountService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected RemSigProvAccnt create() {
        return new RemSigProvAccnt();
    }

    /** Deletes the accounts of the org's internal users; returns how many. */
    public int deleteShadowAccountsInternal(Long orgId, Connection connection) throws SQLException {
        return delete("userIdId IS NOT NULL", orgId, connection);
    }

    /** Deletes the accounts of the org's external users; returns how many. */
    public int deleteShadowAccountsExternal(Long orgId, Connection connection) throws SQLException {
        return delete("externalUsername IS NOT NULL", orgId, connection);
    }

    /** Deletes the accounts of the org's external users whose identification did not suffice; returns how many. */
    public int deleteFailedAccounts(Long orgId, Connection connection) throws SQLException {
        return delete("externalUsername IS NOT NULL AND identityStateSufficient IS NOT TRUE", orgId, connection);
    }

    private static int delete(String condition, Long orgId, Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM RemSigProvAccnt WHERE orgId = ? AND " + condition)) {
            stmt.setObject(1, orgId);
            return stmt.executeUpdate();
        }
    }
}
