/*
 * Adds one required UTF8 session id after the parent request's fields; parse reads and type-checks
 * it at the index the parent returns and encode appends it in that position.
 */
package seltato;

import java.text.ParseException;

public class SessionIdMessage extends AbstractSecSignIdRequest {
	private String sessionId;

	public SessionIdMessage(int clientVersion, int version) {
		super(clientVersion, version);
	}

	@Override
	public int parse(AsnSequence asnSequence) throws ParseException {
		int index = super.parse(asnSequence);
		Asn1Object sessionIdObject = asnSequence.get(index++);
		if (sessionIdObject instanceof AsnUtf8String) {
			this.sessionId = ((AsnUtf8String) sessionIdObject).toString();
		} else {
			throw new ParseException("Parameter 'sessionID' is not of type ASNUTF8String", 0);
		}

		return index;
	}

	@Override
	public void encode(AsnSequence asnSequence) throws ParseException {
		super.encode(asnSequence);
		// The cast only widens the type and has no effect at runtime.
		asnSequence.add((Asn1Object) new AsnUtf8String(this.sessionId));
	}

	public String getSessionId() {
		return this.sessionId;
	}
}
