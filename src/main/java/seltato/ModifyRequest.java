/*
 * Encode-only LDAP modify request: the target DN plus a sequence holding one entry per ModifyItem,
 * wrapped under APPLICATION 6.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public class ModifyRequest extends LdapMessage {
	private String dn;
	private ModifyItem[] modifications;
	
	public ModifyRequest(int messageId) {
		super(messageId);
	}
	
	public String getDn() {
		return this.dn;
	}
	
	/* (non-Javadoc)
	 * @see LdapMessage#encodeProtocolOp()
	 * [APPLICATION 6] ModifyRequest ::= SEQUENCE {
	 *   object           LDAPDN,
	 *   modification     SEQUENCE OF SEQUENCE {
	 *     operation      ENUMERATED,
	 *     modification   AttributeTypeAndValues } }
	 */
	@Override
	protected AsnTaggedElement encodeProtocolOp() throws LdapException {
		try {
			AsnSequence seq = new AsnSequence(true);
			// A null dn or modifications array throws inside this try and comes out as the
			// LdapException below.
			seq.add(new Asn1OctetString(this.getDn().getBytes(StandardCharsets.UTF_8)));
			AsnSequence modifications = new AsnSequence(true);
			seq.add(modifications);
			for (ModifyItem item : this.modifications) {
				modifications.add(item.toSequence());
			}
			// Tag 6 marks the modify request protocol op.
			return new AsnTaggedElement(seq, 6, true, false, true);
		} catch (Exception e) {
			Log.error(e);
			throw new LdapException("Could not create the LDAP ModifyRequest: " + e);
		}
	}
}
