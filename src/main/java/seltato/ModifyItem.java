/*
 * One change in a modify request, encoded as a two-element sequence: the operation code, then the
 * attribute.
 */
package seltato;

import java.math.BigInteger;

public class ModifyItem {

    private int operation;
    private LdapSubstrings attribute;

	/* (non-Javadoc)
	 *
	 * modification    SEQUENCE OF SEQUENCE {
	 *                 operation       ENUMERATED {
	 *                      add     (0),
	 *                      delete  (1),
	 *                      replace (2) },
	 *                 modification    AttributeTypeAndValues } }

	 */
    public AsnSequence toSequence() {
        AsnSequence seq = new AsnSequence(true);
        // No range check is made, so any int is written; the spec above allows 0 to 2, and
        // attribute must be non-null for the next line.
        seq.add(new AsnSmallInteger(BigInteger.valueOf(this.operation)));
        seq.add(this.attribute.toAsn1());
        return seq;
    }
}
