/*
 * A server session of type 7 for users who signed in through an external OpenID Connect provider.
 * Besides the base session, it holds a user name, an AuthListener and the OidcIdentityProv the
 * login came from, all set through setters after construction. On login it first links the
 * external identity to the SecSign ID as an attribute. The base login runs only when that link
 * succeeds.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcIdentityProv;

public class OidcExternalUserResource extends ServerSession
{
    private String userName, loginName;
    private AuthListener authListener;
    private OidcIdentityProv identityProv;

    
    public OidcExternalUserResource(final String loginName, final String pin, final InetAddress clientAddress, final String userAgent, final Long orgId)
    {
        super(loginName, pin, clientAddress, userAgent, orgId);
    }

    @Override
    public int getSessionType() { return 7; }

    @Override
    protected void onLogin(final Connection connection) throws RestException {
        // The login identifier names the SecSign ID. The short name stored as attribute 11 falls
        // back to the identifier when no user name was set, so a session without a setUserName
        // call stores the identifier itself.
        final String userName = getLoginIdentifier();
        String shortUserName = getUserName();
        if (StringUtils.isBlank(shortUserName)) {
            shortUserName = userName;
        }
        // link the external login to the SecSign ID
        final SecSignIdDao extPersonDao = new SecSignIdDao(RequestContext.create(), null);
        try {
            extPersonDao.setAttribute(userName, getOrgId(), 11, new String[]{shortUserName}, connection);
        } catch (final Exception e) {
        	Log.error(e);
            throw new RestException("Could not link the extern user '"+this.userName+"' to the SecSignId '"+userName+"'.");
        }
        // Runs last, so a failed link aborts the login with a RestException before the base
        // session logic runs.
        super.onLogin(connection);
    }
    /**
     * get the idpUrl configured in the OidcIdentityProv the session originates from
     * 
     */
    public String getIdentityProvUrl() {
    	// Returns null when no provider was set, instead of failing.
    	if (identityProv == null) {
    		return null;
    	}
    	return identityProv.getUrl();
    }
    /**
     * Sets the login name.
     */
    public void setLoginName(final String loginName) {
        this.loginName = loginName;
    }
    
	/**
	 * Returns the user name.
	 */
	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}
    
	/**
	 * Set the AuthListener.
	 */
	public void setAuthListener(final AuthListener authListener) {
		this.authListener = authListener;
	}

	/**
	 * Return the AuthListener.
	 */
	@Override
	public AuthListener getAuthListener() {
		return authListener;
	}

    public OidcIdentityProv getIdentityProv() {
        return identityProv;
    }

    public void setIdentityProv(OidcIdentityProv identityProv) {
        this.identityProv = identityProv;
    }
    
	public boolean isMicrosoftLogin() {
		// Needs setIdentityProv to have been called first; a Microsoft login is recognised by the
		// host in its authorization endpoint.
		return getIdentityProv().getAuthorizationEndpoint().contains("login.microsoftonline.com");
	}


}
