package seltato;

import java.net.InetAddress;

/**
 * Session of type 3: a SAML login of a service provider's user. It carries the login request
 * (getAccount, "SamlUtility" in the log texts), the SecSign ID an enrollment QR code was made for
 * and the state of a login-method change that needs an enrollment.
 */
public class SamlSession extends ServerSession {

	private LoginRequest account;
	private String requestId;
	private String redirectUrl;
	private boolean enrollmentActive;
	private int previousAuthMethod;
	private int attempts;
	private String samlIssuer;
	private String dnAttribute;
	private String lookupAttribute;
	private String relayState;
	private String ldapUserName;
	private Long samlServiceProviderId;

	public SamlSession(String sessionKeyPrefix, String loginName, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionKeyPrefix, loginName, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 3;
	}

	/**
	 * @return the SAML session of this organisation for which an enrollment QR code was made for
	 *         the SecSign ID userName, or null
	 */
	public static SamlSession findSession(String userName, Long orgId, RequestContext context) {
		for (AbstractServerSession session : context.getSessionManager().getSessionsByType(3, orgId)) {
			if (session instanceof SamlSession && userName.equals(((SamlSession) session).getRequestId())) {
				return (SamlSession) session;
			}
		}
		return null;
	}

	public LoginRequest getAccount() {
		return account;
	}

	public void setAccount(LoginRequest account) {
		this.account = account;
	}

	/** Takes the SAML values of the login request that the response is built from. */
	public void initialize(String samlIssuer, String dnAttribute, String lookupAttribute, String relayState) {
		this.samlIssuer = samlIssuer;
		this.dnAttribute = dnAttribute;
		this.lookupAttribute = lookupAttribute;
		this.relayState = relayState;
	}

	/** @return the SecSign ID the last enrollment QR code was made for */
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/** @return whether a newly selected login method waits for its enrollment */
	public boolean isEnrollmentActive() {
		return enrollmentActive;
	}

	public void setEnrollmentActive(boolean active) {
		this.enrollmentActive = active;
	}

	/** Keeps the login method that was set before the change that needs an enrollment. */
	public void setPreviousAuthMethod(int authMethodType) {
		this.previousAuthMethod = authMethodType;
	}

	/** @return the login method selected for enrollment */
	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	/** @return whether the login request has been finished, so that a SAML response may be sent */
	public boolean isFinished() {
		return account != null && account.isFinished();
	}

	/** Keeps the directory user name of the login. */
	public void setLdapUserName(String ldapUserName) {
		this.ldapUserName = ldapUserName;
	}

	public String getLdapUserName() {
		return ldapUserName;
	}

	/** Keeps the ID of the SAML service provider the user logs in to. */
	public void setSamlServiceProviderId(Long samlServiceProviderId) {
		this.samlServiceProviderId = samlServiceProviderId;
	}

	public Long getSamlServiceProviderId() {
		return samlServiceProviderId;
	}
}
