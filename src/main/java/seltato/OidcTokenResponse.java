package seltato;

/**
 * The tokens of an OAuth authorization code grant response, with the redirect URI and the scope
 * that were sent to get them; a refresh request sends both again.
 */
public class OidcTokenResponse {

    private final String accessToken;
    private final String refreshToken;
    private final String redirectUri;
    private final String requestedScope;

    public OidcTokenResponse(String accessToken, String refreshToken, String redirectUri, String requestedScope) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.redirectUri = redirectUri;
        this.requestedScope = requestedScope;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getRequestedScope() {
        return requestedScope;
    }
}
