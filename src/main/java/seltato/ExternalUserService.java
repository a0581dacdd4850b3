package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import welroren.user.bo.ExternalUser;

/**
 * The external users (signers without an account of their own) of the organizations.
 */
public class ExternalUserService extends AbstractDao<ExternalUser> {

    public ExternalUserService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected ExternalUser create() {
        return new ExternalUser();
    }

    /**
     * Removes the personal data of the org's external users: names, company and phone number are
     * cleared, the e-mail address becomes "anonymized-<id>". Returns how many were changed.
     */
    public int anonymize(Long orgId, Connection connection) throws SQLException {
        String sql = "UPDATE ExternalUser SET firstName = NULL, lastName = NULL, companyName = NULL, mobilePhoneNr = NULL,"
            + " emailAddress = CONCAT(?, ExternalUserId) WHERE userId IN (SELECT UserIdId FROM UserId WHERE orgId = ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, "anonymized-");
            stmt.setObject(2, orgId);
            return stmt.executeUpdate();
        }
    }
}
