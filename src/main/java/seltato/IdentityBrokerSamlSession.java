package seltato;

import java.net.InetAddress;

/** Session of type 9: a user logged in through an external SAML identity provider (identity broker). */
public class IdentityBrokerSamlSession extends ServerSession {

	private String idpName;

	public IdentityBrokerSamlSession(String sessionId, String loginName, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionId, loginName, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 9;
	}

	/** The metadata name of the identity provider the user logged in at. */
	public String getIdpName() {
		return idpName;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}
}
