/*
 * Parses an LDAP bind response from a decoded sequence, reading the result code, matched DN and
 * diagnostic message from its first three elements. toString turns these into the text that
 * BindRequest.bind puts into its failure message. Encoding writes the result code but always
 * leaves the DN and diagnostic empty, adding a [7] server SASL credentials element only when that
 * field is non-null.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BindResponse extends LdapMessage {
	/**
	 * -1 until the constructor has read the first element.
	 */
	private int resultCode = -1;
	private String matchedDn;
	private String diagnosticMessage;
	private String serverSaslCreds;
	
	public BindResponse(int messageId, AsnSequence sequence) throws LdapException {
		super(messageId);
		// The sequence needs at least three elements, the first an Asn1Integer; only IOException
		// becomes LdapException.
		try {
			// standard results
			this.resultCode = ((Asn1Integer) sequence.getElement(0)).getValue().intValue();
			this.matchedDn = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
			this.diagnosticMessage = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new LdapException("Could not parse LDAP bind response: " + e);
		}
	}
	
	/**
	 * @return Returns the resultCode.
	 */
	public int getResultCode() {
		return this.resultCode;
	}
	
	
	
	/* (non-Javadoc)
	 * @see LdapMessage#encodeProtocolOp()
	 */
	@Override
	protected AsnTaggedElement encodeProtocolOp() {
		AsnSequence seq = new AsnSequence(true);
		AsnSmallInteger tmpResultCode = new AsnSmallInteger(Integer.valueOf(this.getResultCode()));
		// The parsed matched DN and diagnostic are not written back; both go out empty.
		Asn1OctetString tmpMatchedDN = new Asn1OctetString(new byte[0]);
		Asn1OctetString tmpDiag = new Asn1OctetString(new byte[0]);
		seq.add(tmpResultCode);
		seq.add(tmpMatchedDN);
		seq.add(tmpDiag);
		// serverSASLCreds    [7] OCTET STRING OPTIONAL
		if (this.serverSaslCreds != null) {
			Asn1OctetString tmpSSC = new Asn1OctetString(this.serverSaslCreds.getBytes(StandardCharsets.UTF_8));
			AsnTaggedElement tmpSSCTagged = new AsnTaggedElement(tmpSSC, 7, true, false, true);
			seq.add(tmpSSCTagged);
		}
		// Tag 1 marks the bind response protocol op.
		return new AsnTaggedElement(seq, 1, true, false, true);
	}
	
	@Override
	public String toString() {
		// E.g. code 49 gives "LDAP bind response 'invalid credentials' (49) for matched DN= '...':
		// ...", and any other code shows only as "(n)".
		return "LDAP bind response " + LdapResultCodes.describeResultCode(this.resultCode) + " for matched DN= '" + this.matchedDn + "': " + this.diagnosticMessage;
	}
}
