/*
 * Session request that carries one certificate as raw bytes in an octet string after the
 * SessionMessage fields; parse stores the octets for getCertificate and encode wraps them again.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class SetEncryptionCertificateMsg extends SessionMessage {

	private byte[] certificate;
	
	public SetEncryptionCertificateMsg(int classtag, int functag) {
		super(classtag, functag);
	}

	@Override
	public String getMessageName() {
		return "SetEncryptionCertificateMsg";
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);

			Asn1Object paramParam = sq.get(pos++);
			if(paramParam instanceof Asn1OctetString == false) {
				throw new ParseException("Parameter 'param' is not of type ASNOctetString", 0);
			}
			// A read failure is logged and turned into a ParseException with offset 0, so callers
			// handle a single exception type; the IOException is not attached to it.
			try {
				certificate = ((Asn1OctetString)paramParam).getOctets();
			} catch (IOException e) {
				Log.error(e);
				throw new ParseException("Parameter 'param' could not be read", 0);
			}
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
			sq.add(new Asn1OctetString(certificate));
		
	}

	public byte[] getCertificate() {
		return certificate;
	}
	
}
