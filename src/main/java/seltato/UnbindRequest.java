/*
 * LDAP unbind request, which has no content; the sequence passed in is ignored, and encoding
 * writes an ASN.1 NULL under APPLICATION 2.
 */
package seltato;

public class UnbindRequest extends LdapMessage {
	
	public UnbindRequest(int messageId, AsnSequence sequence) {
		super(messageId);
	}
	
	public UnbindRequest(int messageId) {
		super(messageId);
	}
	
	/* (non-Javadoc)
	 * @see LdapMessage#encodeProtocolOp()
	 */
	@Override
	protected AsnTaggedElement encodeProtocolOp() {
		return new AsnTaggedElement(Asn1Null.INSTANCE, 2, true, false, true);
	}
}
