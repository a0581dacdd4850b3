package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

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

    /** The org's account with the account ID, or null. */
    public RemSigProvAccnt findAccount(Long accountId, Long orgId, Connection connection) throws SQLException {
        if (accountId == null) {
            return null;
        }
        RemSigProvAccnt pattern = pattern(null, null, null, orgId);
        pattern.setAttribute("accountId", accountId);
        return findFirst(pattern, connection);
    }

    /** The org's accounts of the internal user. */
    public List<RemSigProvAccnt> findAccountsByUserId(Long userIdId, Long orgId, Connection connection) throws SQLException {
        return findByExample(pattern(userIdId, null, null, orgId), connection);
    }

    /** The org's accounts of the external user. */
    public List<RemSigProvAccnt> findAccountsByExternalUser(String externalUsername, Long orgId, Connection connection) throws SQLException {
        return findByExample(pattern(null, externalUsername, null, orgId), connection);
    }

    /** The org's accounts of the internal user at providers of the type. */
    public List<RemSigProvAccnt> findAccountsByUserAndType(Long userIdId, Integer providerType, Long orgId, Connection connection) throws SQLException {
        return findByExample(pattern(userIdId, null, providerType, orgId), connection);
    }

    /** The org's accounts of the external user at providers of the type. */
    public List<RemSigProvAccnt> findAccountsByExternalUserAndType(String externalUsername, Integer providerType, Long orgId,
        Connection connection) throws SQLException {
        return findByExample(pattern(null, externalUsername, providerType, orgId), connection);
    }

    /** The internal user's account that the provider knows by the identity ID (a sign-me signer identity, a phone number). */
    public RemSigProvAccnt createAccountByIdentityId(Long userIdId, String identityId, Integer providerType, Long orgId, Connection connection)
        throws ServiceException, SQLException {
        return createAccount(pattern(userIdId, null, providerType, orgId), "identifierId", identityId, connection);
    }

    /** The external user's account that the provider knows by the identity ID. */
    public RemSigProvAccnt createAccountByExternalIdentityId(String externalUsername, String identityId, Integer providerType, Long orgId,
        Connection connection) throws ServiceException, SQLException {
        return createAccount(pattern(null, externalUsername, providerType, orgId), "identifierId", identityId, connection);
    }

    /** The internal user's account that the provider knows by the user name. */
    public RemSigProvAccnt createAccountByUsername(Long userIdId, String username, Integer providerType, Long orgId, Connection connection)
        throws ServiceException, SQLException {
        return createAccount(pattern(userIdId, null, providerType, orgId), "username", username, connection);
    }

    /** The external user's account that the provider knows by the user name. */
    public RemSigProvAccnt createAccountByExternalUsername(String externalUsername, String username, Integer providerType, Long orgId,
        Connection connection) throws ServiceException, SQLException {
        return createAccount(pattern(null, externalUsername, providerType, orgId), "username", username, connection);
    }

    /** Deletes the org's account with the account ID. */
    public void deleteAccount(Long accountId, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (accountId == null) {
            return;
        }
        RemSigProvAccnt pattern = pattern(null, null, null, orgId);
        pattern.setAttribute("accountId", accountId);
        delete(pattern, connection);
    }

    /** Stores the identity state that the provider reported for the org's account. */
    public void updateIdentityState(Long accountId, Date validUntil, String identityState, String minimumIdentityState,
        boolean identityStateSufficient, boolean signingPossible, Long orgId, Connection connection) throws ServiceException, SQLException {
        RemSigProvAccnt account = findAccount(accountId, orgId, connection);
        if (account == null) {
            throw new ServiceException("Remote signature account " + accountId + " not found.");
        }
        account.setValidUntil(validUntil);
        account.setIdentityState(identityState);
        account.setMinimumIdentityState(minimumIdentityState);
        account.setIdentityStateSufficient(identityStateSufficient);
        account.setSigningPossible(signingPossible);
        update(account, connection);
    }

    /** The ID by which the provider knows the account: its signer identity ID, else its user name. */
    public static String getIdentityId(RemSigProvAccnt account) {
        return StringUtils.isNotEmpty(account.getIdentifierId()) ? account.getIdentifierId() : account.getUsername();
    }

    /** Whether the account is a sign-me shadow account, known by a signer identity ID rather than by a user name. */
    public static boolean isSignMeAccount(RemSigProvAccnt account) {
        return StringUtils.isNotEmpty(account.getIdentifierId());
    }

    /** The user's account with the value, an existing one or a new one; its account ID is its row ID. */
    private RemSigProvAccnt createAccount(RemSigProvAccnt account, String attribute, String value, Connection connection)
        throws ServiceException, SQLException {
        account.setAttribute(attribute, value);
        RemSigProvAccnt existing = findFirst(account, connection);
        if (existing != null) {
            return existing;
        }
        insert(account, connection);
        account.setAttribute("accountId", account.getId());
        update(account, connection);
        return account;
    }

    private static RemSigProvAccnt pattern(Long userIdId, String externalUsername, Integer providerType, Long orgId) {
        RemSigProvAccnt pattern = new RemSigProvAccnt();
        pattern.setAttribute("orgId", orgId);
        pattern.setAttribute("userIdId", userIdId);
        pattern.setAttribute("externalUsername", externalUsername);
        pattern.setProviderType(providerType);
        return pattern;
    }

    private static int delete(String condition, Long orgId, Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM RemSigProvAccnt WHERE orgId = ? AND " + condition)) {
            stmt.setObject(1, orgId);
            return stmt.executeUpdate();
        }
    }
}
