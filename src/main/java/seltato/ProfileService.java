package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.IdProfile;

/**
 * Stores the identity profiles of the users.
 */
public class ProfileService extends IdProfileDao {

    public ProfileService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    /**
     * Stores the profile of a user of the org: over the profiles matching the filter where one is
     * given, else over the profile's own row, else as a new profile.
     */
    public void storeProfile(IdProfile profile, IdProfile filter, Long orgId, Connection connection) throws SQLException, ServiceException {
        if (filter != null) {
            updateProfile(profile, filter, connection);
            return;
        }
        try {
            if (profile.getId() != null) {
                update(profile, connection);
            } else {
                insert(profile, connection);
            }
        } catch (FieldValidationException e) {
            throw new ServiceException(400, "Invalid profile of org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
