/*
 * Exception for OpenID userinfo requests whose internal code 1 to 3 maps to an error name and a
 * matching HTTP status.
 */
package seltato;

public class UserinfoException extends Exception {
    private int errorCode;

    public UserinfoException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Codes 1, 2 and 3 give invalid_request, invalid_token and insufficient_scope. Any other code
     * throws IllegalArgumentException.
     */
    public String getErrorName() {
        switch (this.errorCode) {
        case 1:
            return "invalid_request";
        case 2:
            return "invalid_token";
        case 3:
            return "insufficient_scope";
        default:
            throw new IllegalArgumentException("OpenID Userinfo exception has error code " + this.errorCode);
        }
    }

    /**
     * The same codes give 400, 401 and 403, so code 2 pairs invalid_token with 401.
     */
    public int getHttpStatus() {
        switch (this.errorCode) {
        case 1:
            return 400;
        case 2:
            return 401;
        case 3:
            return 403;
        default:
            throw new IllegalArgumentException("OpenID Userinfo exception for HTTP code has error code " + this.errorCode);
        }
    }

}
