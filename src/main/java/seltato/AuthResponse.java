package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The SecSign ID Server's answer to an {@link AuthSessionRequest}: the ID of the new authentication
 * session, its timeout in seconds and the icons the app shows for the user to pick.
 */
public class AuthResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100122L;

	private long authSessionId;
	private int timeout;
	private byte[] passIcons;

	public AuthResponse()
	{
	}

	public AuthResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public long getAuthSessionId() { return authSessionId; }
	public void setAuthSessionId(long authSessionId) { this.authSessionId = authSessionId; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public byte[] getPassIcons() { return passIcons; }
	public void setPassIcons(byte[] passIcons) { this.passIcons = passIcons; }
}
