/*
 * Encodes an authentication session state integer, optionally followed by a user name and a portal
 * desktop session ID, after the typed header. The two optional fields travel as a pair: writeBody
 * emits both only when the user name is set, and readBody, once anything follows the state, reads
 * both in that order.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 *  Message containing the authentication session state.
 */
public class AuthSessionStateMsg extends AbstractTypedMsg {
	private int authSessionState;
	private String secSignIdUserName;
	private byte[] portalDesktopSessionId;
	
	public AuthSessionStateMsg(int versionNumber) {
		// message type and subtype
		super(2003, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		Asn1Object objAuthSessionState = seq.get(pos++);
		// intValue keeps only the low 32 bits of the decoded integer, so a larger value comes back
		// as a different number rather than being rejected.
		if(objAuthSessionState instanceof Asn1Integer)
			authSessionState = ((Asn1Integer) objAuthSessionState).getValue().intValue();
		else throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
		// user name and portal session ID are optional
		if(seq.size() > pos) {
			// Reached only when at least one element follows the state; the user name and the
			// session ID are then both expected, in this order.
			Asn1Object objSecSignIdUserName = seq.get(pos++);
			if(objSecSignIdUserName instanceof AsnUtf8String)
			  secSignIdUserName = objSecSignIdUserName.toString();
			else throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);
			Asn1Object objPortalDesktopSessionId = seq.get(pos++);
			if(objPortalDesktopSessionId instanceof Asn1OctetString)
  		  try {
          // getOctets can throw IOException; it is rethrown as a ParseException with offset 0
          // carrying the original message, so callers handle one exception type.
          portalDesktopSessionId = ((Asn1OctetString) objPortalDesktopSessionId).getOctets();
        } catch (IOException e) {
          throw new ParseException("Could not parse the portal desktop session ID: " + e.getMessage(), 0);
        }
			else throw new ParseException("Parameter 'portalDesktopSessionId' is not of type ASNOctetString", 0);
		}
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		seq.add(new Asn1Integer(BigInteger.valueOf(authSessionState)));
		// The session ID is written only together with the user name; a session ID set without a
		// name is left out of the encoding.
		if(null != secSignIdUserName) {
			seq.add(new AsnUtf8String(secSignIdUserName));
			seq.add(new Asn1OctetString(portalDesktopSessionId));
		}
	}

	public void setAuthSessionState(int authSessionState) {
		this.authSessionState = authSessionState;
	}
	
	public void setSecSignIdUserName(String secSignIdUserName) {
		this.secSignIdUserName = secSignIdUserName;
	}
	
	public void setPortalDesktopSessionId(byte[] portalDesktopSessionId) {
		this.portalDesktopSessionId = portalDesktopSessionId;
	}
}
