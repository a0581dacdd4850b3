package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Substring information of an LDAP substring filter.
 * <pre>
 * Substrings ::= SEQUENCE OF CHOICE {
 *     initial          [0] LDAPString,
 *     any              [1] LDAPString,
 *     final            [2] LDAPString
 * }
 * </pre>
 */
public class LdapSubstrings
{
	private String initial;
	private byte[][] any;
	
	public LdapSubstrings()
	{
	}
	
	/**
	 * Returns this substring information as an ASN.1 object.
	 * @return as ASN.1
	 */
	public AsnSequence toAsn1()
	{
		AsnSequence seq = new AsnSequence(true);
		seq.add(new Asn1OctetString(initial.getBytes(StandardCharsets.UTF_8)));
		AsnSequence seqAny = new AsnSequence(false);
		for (byte[] anyBytes : any)
		{
			seqAny.add(new Asn1OctetString(anyBytes));
		}
		seq.add(seqAny);
		return seq;
	}
}
