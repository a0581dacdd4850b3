/*
 * Represents an LDAP extended request, parsed from a sequence holding a name and an optional
 * value, and encoded back under APPLICATION 23. The value is optional on both sides: if it is
 * absent when parsing, it stays null, and a null value is left out when encoding.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ExtendedRequest extends LdapMessage {
    private String requestName;
    private String requestValue; // optional, may be null
  public ExtendedRequest(int messageId, AsnSequence sequence) throws LdapException {
    super(messageId);
    readFields(sequence);
  }

  public void readFields(AsnSequence sequence) throws LdapException {
    try {
      this.requestName = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
      // The value is read only when the sequence has exactly two elements; with three or more it
      // stays null.
      if (sequence.size() == 2) {
        this.requestValue = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
    }
  }
	
	/* (non-Javadoc)
	 * @see LdapMessage#encodeProtocolOp()
	 * [APPLICATION 23] ExtendedRequest ::= SEQUENCE {
	 *   requestName      LDAPOID,
	 *   requestValue     OCTET STRING OPTIONAL }
	 */
	@Override
  protected AsnTaggedElement encodeProtocolOp() {
		AsnSequence seq = new AsnSequence(true);
		// requestName must be non-null here; the parsing constructor always sets it from element
		// 0.
		seq.add(new Asn1OctetString(this.requestName.getBytes(StandardCharsets.UTF_8)));
		if (this.requestValue != null) {
			seq.add(new Asn1OctetString(this.requestValue.getBytes(StandardCharsets.UTF_8)));
		}
		return new AsnTaggedElement(seq, 23, true, false, true);
	}
}
