package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message to ask for the authentication state of a session.
 */
public class GetAuthSessionStateMsg extends AbstractMsg {
	private long authSessionId;
	
	/**
	 * Constructor taking the protocol version number and the client session ID.
	 */
	public GetAuthSessionStateMsg(int versionNumber, int clientSessionId) {
		super(versionNumber, clientSessionId);
	}

	@Override
	public String getMessageName() {
		return "GetAuthSessionStateMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		// authSessionId follows the base fields directly, and encode writes it at the same
		// position. longValue() keeps only the low 64 bits of a larger integer.
		int pos = super.parse(seq);
		Asn1Object objAuthSessionId = seq.get(pos++);
		if(objAuthSessionId instanceof Asn1Integer)
			authSessionId = ((Asn1Integer) objAuthSessionId).getValue().longValue();
		else throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
		return pos;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		seq.add(new Asn1Integer(BigInteger.valueOf(authSessionId)));
	}

	public long getAuthSessionId() {
		return authSessionId;
	}
}
