/*
 * Holds the state of an OIDC client login: the tokens, client and state set after the
 * authorization exchange, the nonce of the request, and the external directory user once known.
 * Each field declared here starts null and is filled only through its setter, with no checks. The
 * session reports type 2, does nothing on login and gives null as its cookie name.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcClient;

/**
 * Class for managing issued
 * user session information of the OIDC client.
 */
public class OidcSessionData extends AbstractServerSession
{
    private OidcClient oidcClient;
    private String state;
    private String accessToken;
    private String idToken;
    private String externalGuid;
    private String userNameValue;
    /** The nonce of the client's authorization request, which the ID token carries back. */
    private String nonce;

    /**
     * Only the base session fields are set here; the OIDC values stay null until setOidcData,
     * setExternalUser and setNonce are called.
     */
    public OidcSessionData(String sessionId,
                           String identifier,
                           InetAddress clientAddress,
                           String userAgentString,
                           Long loginTime
                          )
    {
        super(sessionId, identifier, clientAddress, userAgentString, loginTime);
    }

    @Override
    public void setSessionToken(String sessionToken)
    {
        super.setSessionToken(sessionToken);
    }

    /**
     * Replaces all four values at once, so passing null for any of them clears that value.
     */
    public void setOidcData(String accessToken, String idToken, OidcClient oidcClient, String state) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.oidcClient = oidcClient;
        this.state = state;
    }

    /**
     * Sets the external GUID and the user name of the directory user who logged in.
     */
    public void setExternalUser(String externalGuid, String userNameValue) {
        this.externalGuid = externalGuid;
        this.userNameValue = userNameValue;
    }

    public String getExternalGuid() {
        return externalGuid;
    }

    public String getUserNameValue() {
        return userNameValue;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }


    public OidcClient getOidcClient() {
        return oidcClient;
    }

    public String getState() {
        return state;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    @Override
    public int getSessionType() {
        return 2;
    }

    @Override
    protected void onLogin(Connection conn) {
        // No login side effects; the connection is not used.
        return;
    }

    @Override
    protected String getSessionNameForCookie() {
        return null;
    }
}
