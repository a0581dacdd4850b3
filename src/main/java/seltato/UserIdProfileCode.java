package seltato;

/**
 * The link to the profile of a user ID in the dashboard.
 */
public final class UserIdProfileCode {

    private UserIdProfileCode() {
    }

    public static String getCode(Long userIdId) {
        return "/rest/v1/User/" + userIdId;
    }
}
