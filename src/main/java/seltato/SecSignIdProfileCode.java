package seltato;

/**
 * The link to the profile of a SecSign ID in the dashboard.
 */
public final class SecSignIdProfileCode {

    private SecSignIdProfileCode() {
    }

    public static String getCode(String userName) {
        return "/rest/v1/SecSignId/" + StringUtils.urlEncode(userName);
    }
}
