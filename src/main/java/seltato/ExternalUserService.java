package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserId;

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

    /**
     * The org's external users whose e-mail address or name holds the text (any case), sorted by the
     * column (an attribute name, else the e-mail address), at most maxCount. External users have no
     * inactive state, so includeInactive changes nothing.
     */
    public List<ExternalUser> searchExternalUsers(String text, boolean includeInactive, String sortByColumn, boolean ascending,
        Long maxCount, Long orgId, Connection connection) throws SQLException, ServiceException {
        String column = sortByColumn != null && Arrays.asList(create().defAttributes()).contains(sortByColumn) ? sortByColumn : "emailAddress";
        String sql = "SELECT e.ExternalUserId FROM ExternalUser e JOIN UserId u ON e.userId = u.UserIdId WHERE u.orgId = ?"
            + " AND (LOWER(e.emailAddress) LIKE ? OR LOWER(e.firstName) LIKE ? OR LOWER(e.lastName) LIKE ?)"
            + " ORDER BY e." + column + (ascending ? " ASC" : " DESC") + " LIMIT ?";
        String like = "%" + (text == null ? "" : text.toLowerCase()) + "%";
        List<ExternalUser> users = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setObject(1, orgId);
            stmt.setString(2, like);
            stmt.setString(3, like);
            stmt.setString(4, like);
            stmt.setLong(5, maxCount == null ? Long.MAX_VALUE : maxCount);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    users.add(findById(rs.getLong(1), connection));
                }
            }
        }
        return users;
    }
    /** The org's external user with the user name (the e-mail address under which the signer is known), or null. */
    public ExternalUser findByUsername(String username, Long orgId, Connection connection) throws SQLException, ServiceException {
        String sql = "SELECT e.ExternalUserId FROM ExternalUser e JOIN UserId u ON e.userId = u.UserIdId WHERE u.orgId = ? AND e.emailAddress = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setObject(1, orgId);
            stmt.setString(2, username);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? findById(rs.getLong(1), connection) : null;
            }
        }
    }

    /**
     * The org's external user with the user name, with the phone number and names that are given
     * (a null value leaves the stored one); stored only where save is true, else returned unstored.
     * The external user has no title of its own: the title is not kept.
     */
    public ExternalUser saveExternalUser(String username, String mobilePhoneNr, String title, String firstName, String lastName,
        boolean save, Long orgId, Connection connection) throws SQLException, ServiceException {
        ExternalUser user = findByUsername(username, orgId, connection);
        boolean exists = user != null;
        if (!exists) {
            user = new ExternalUser();
            user.setEmailAddress(username);
        }
        if (mobilePhoneNr != null) {
            user.setMobilePhoneNr(mobilePhoneNr);
        }
        if (firstName != null) {
            user.setFirstName(firstName);
        }
        if (lastName != null) {
            user.setLastName(lastName);
        }
        if (save) {
            if (exists) {
                update(user, connection);
            } else {
                // the external user's own user ID links it to the org
                UserId userId = new UserId();
                userId.setOrgId(orgId);
                new UserIdDao(requestContext, daoSettings).insert(userId, connection);
                user.setUserId(userId.getId());
                insert(user, connection);
            }
        }
        return user;
    }
}
