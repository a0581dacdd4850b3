/*
 * Session request with no payload beyond the SessionMessage fields; only its name is defined here.
 */
package seltato;

public class GetQuotaMsg extends SessionMessage {

	public GetQuotaMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}

	@Override
	public String getMessageName() {
		return "GetQuotaMsg";
	}
}
