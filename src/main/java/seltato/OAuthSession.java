/*
 * Holds the state of one OAuth authorization: session id, client key, optional state parameter,
 * the OIDC client, persistence and expiry values. The session owns at most one AuthCode, created
 * in the constructor from the code value. The code keeps a back-reference to this session, which
 * ties the code to its session.
 */
package seltato;

import java.util.Objects;

import welroren.mobile.bo.OidcClient;

public class OAuthSession {
    private String sessionId;
    
    private String clientKey;
    
    /**
     * An optional OAuth 2.0 <i>state</i> parameter.
     */
    private String state;
    
    /** The OidcClient object for the OAuth callback client. */
    private OidcClient oidcClient;
    
    /** The issued OAuth authorization code. */
    private AuthCode authCode;
    
    private Boolean persistent;
    
    private Long expiry;

    public OAuthSession(String sessionId, String clientKey, String authCodeValue, String state, 
            OidcClient oidcClient, Boolean persistent, Long expiry) {
        super();
        this.sessionId = sessionId;
        this.clientKey = clientKey;
        // The authorization code is optional here; without a value, getAuthCode() throws instead
        // of returning null.
        if (null != authCodeValue) {
            // The AuthCode gets this session before the constructor finishes, so it must only
            // store the reference and not read fields such as oidcClient yet.
            this.authCode = new AuthCode(this, authCodeValue);
        }
        this.state = state;
        this.oidcClient = oidcClient;
        // The check runs after the assignment, but a null client still aborts construction with
        // NullPointerException.
        Objects.requireNonNull(oidcClient, "oidcClient to construct a OAuthToken is null.");
        this.persistent = persistent;
        this.expiry = expiry;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClientKey() {
        return clientKey;
    }
    
    /**
     * Get the authorization code.
     * @return Non-null object.
     */
    public AuthCode getAuthCode() {
        return Objects.requireNonNull(this.authCode, "authCode in OAuthToken is null.");
    }

    /**
     * Same as getAuthCode(), including the exception when no code was issued.
     */
    public AuthCode getAuthorizationCode() {
        return getAuthCode();
    }

    public Boolean getPersistent() {
        return persistent;
    }

    public Long getExpiry() {
        return expiry;
    }

    public String getState() {
        return state;
    }

    public OidcClient getOidcClient() {
        return oidcClient;
    }

}
