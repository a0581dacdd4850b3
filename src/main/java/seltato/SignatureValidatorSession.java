package seltato;

import java.net.InetAddress;

/**
 * Session of type 10: an anonymous visitor of the public signature validator of the signature
 * portal, with an extern hash of its own and the subtasks (such as "Verify") he has started.
 */
public class SignatureValidatorSession extends ExternHashHolder {

	public SignatureValidatorSession(String sessionId, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionId, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 10;
	}
}
