/*
 * Carries a request for an authentication session to a SecSign ID's app, giving the user ID, the
 * client and app names and versions, the IP address and the device ID. Its fixed request name
 * identifies the request type, the user ID serves as its account, and error replies take the form
 * of an AuthResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * SecPKI API request for an authentication session of a SecSign ID at the SecSign ID Server, which
 * the ID's app is to confirm. Answered with an {@link AuthResponse}.
 */
public class AuthSessionRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100121L;

	private String userId;
	private String clientName;
	private String clientVersion;
	private String appName;
	private String appVersion;
	private String ipAddress;
	private String deviceId;
	/**
	 * This is false unless it is set, the default of a boolean field.
	 */
	private boolean requireConfirmation;

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		// Error replies are built as the same AuthResponse type that a successful answer uses.
		return new AuthResponse(errorCode, errorMessage);
	}

	@Override
	public String getRequestName()
	{
		// This fixed name identifies the request type, independent of the class name.
		return "welroren.secsignid.requestauthsession";
	}

	@Override
	public String getAccount()
	{
		// The account is the user ID, which is null until setUserId is called.
		return userId;
	}

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getClientName() { return clientName; }
	public void setClientName(String clientName) { this.clientName = clientName; }
	public String getClientVersion() { return clientVersion; }
	public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public String getAppVersion() { return appVersion; }
	public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public boolean isRequireConfirmation() { return requireConfirmation; }
	public void setRequireConfirmation(boolean requireConfirmation) { this.requireConfirmation = requireConfirmation; }
}
