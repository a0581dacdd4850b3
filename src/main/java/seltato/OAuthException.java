package seltato;

import java.util.Objects;

/**
 * Simple exception which has redirect URI parameter.
 */
public class OAuthException extends Exception {
    /** OAuth standard error code.
     * Must coincide with {@link #getErrorCode()}. */
    private int errorNumber;
    
    /** The callback URI where to redirect the user agent. */
    private String redirectUri;
    
    /** Optional OAuth 2.0 state parameter. */
    private String state;
    
    /**
     * Create a new exception with a new message and an optional
     * redirect-URI parameter (useful for producing error redirects in a 
     * callback execution).
     * @param message Technical cause.
     * @param redirectUri The error parameters will be appended to it. 
     */
    public OAuthException(String message,
            int errorNumber, String redirectUri, String state) {
        // errorNumber must be 1 to 10. Any other value makes getErrorCode and buildRedirectUri
        // throw IllegalArgumentException.
        super(message);
        this.errorNumber = errorNumber;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    /**
     * Create a new exception with a new message and w/o redirect URI.
     * @param message Technical cause.
     * @param errorNumber Internal error code.
     */
    public OAuthException(String message, int errorNumber) {
        this(message, errorNumber, null, null);
    }
    

    public boolean hasRedirectUri() {
        return null != this.redirectUri;
    }

    /**
     * Append the OAuth error code to the redirect-URI ready to redirect the user to.
     * @return Redirect-URI (w/ all existing parameters) and set error=<i>errorCode</i>.
     */
    public String buildRedirectUri() {
        // Check hasRedirectUri first. A null redirect URI throws NullPointerException.
        Objects.requireNonNull(this.redirectUri, 
                "Cannot append OAuth error code to the redirect-URI since the redirect-URI is null.");
        String result;
        // Only a '?' after position 0 counts as an existing query. For example, "cb?x=1" with
        // error 3 and state "s" gives "cb?x=1&error=access_denied&state=s".
        if (this.redirectUri.indexOf('?') > 0) {
            result = this.redirectUri + '&';
        } else {
            result = this.redirectUri + '?';
        }
        
        result += "error=" + this.getErrorCode();
        
        if (null != this.state) {
            // The state is appended URL-encoded.
            result += "&state=" + StringUtils.urlEncode(this.state);
        }
        return result;
    }
    
    /**
     * Return the OAuth standard name for the internal error code
     * given in the parameter of the constructor.
     * @return One of RFC 6749 predefined error codes.
     */
    public String getErrorCode() {
        switch(this.errorNumber) {
            case 1:
                return "invalid_request";
            case 2:
                return "unauthorized_client";
            case 3:
                return "access_denied";
            case 4:
                return "unsupported_response_type";
            case 5:
                return "invalid_scope";
            case 6:
                return "server_error";
            case 7:
                return "temporarily_unavailable";
            case 8:
                return "invalid_client";
            case 9:
                return "invalid_grant";
            case 10:
                return "unsupported_grant_type";
            default:
                // Unmapped numbers throw rather than falling back to a default code.
                throw new IllegalArgumentException("OAuthException has error code " + this.errorNumber);
        }
    }

     
}
