package seltato;

/**
 * The link to the profile of a PIN account in the dashboard.
 */
public final class PinProfileCode {

    private PinProfileCode() {
    }

    public static String getCode(Long pinId) {
        return "/rest/v1/PINAccount/" + pinId;
    }
}
