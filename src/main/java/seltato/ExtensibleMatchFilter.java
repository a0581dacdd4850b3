/*
 * Models an LDAP extensible match filter, built from its parts or parsed from a tagged ASN.1
 * object. Encoding writes it back under context tag 9, and toString gives its string form.
 */
package seltato;

import java.nio.charset.StandardCharsets;

/**
 * An extensible match: [9] SEQUENCE { matchingRule [1] OPTIONAL, type [2] OPTIONAL,
 * matchValue [3], dnAttributes [4] BOOLEAN DEFAULT FALSE }.
 */
public class ExtensibleMatchFilter extends LdapFilter
{
	private String matchingRule;
	private String type;
	private String matchValue;
	private boolean dnAttributes;

	public ExtensibleMatchFilter(String type, String matchingRule, String matchValue)
	{
		this.type = type;
		this.matchingRule = matchingRule;
		this.matchValue = matchValue;
	}

	public ExtensibleMatchFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		try
		{
			AsnSequence seq = (AsnSequence) filterTag.getObject(16);
			for (int i = 0; i < seq.size(); i++)
			{
				Asn1TaggedObject part = (Asn1TaggedObject) seq.get(i);
				byte[] content = part.getContent();
				// Each part is stored by its tag number; any tag outside 1 to 4 stops parsing.
				switch (part.getTagNumber())
				{
					case 1: matchingRule = new String(content, StandardCharsets.UTF_8); break;
					case 2: type = new String(content, StandardCharsets.UTF_8); break;
					case 3: matchValue = new String(content, StandardCharsets.UTF_8); break;
					// Empty content reads as false, like the default.
					case 4: dnAttributes = content.length > 0 && content[0] != 0; break;
					default: throw new LdapException("Unknown extensible match part " + part.getTagNumber());
				}
			}
		}
		catch (LdapException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LdapException("Invalid LDAP extensible match filter: " + e.getMessage());
		}
	}

	@Override
	protected Asn1TaggedObject encodeProtocolOp()
	{
		AsnSequence seq = new AsnSequence(true);
		// An empty matching rule is left out like a null one, while an empty type is still
		// written.
		if (matchingRule != null && !matchingRule.isEmpty())
		{
			seq.add(new Asn1TaggedObject(new Asn1OctetString(matchingRule.getBytes(StandardCharsets.UTF_8)), 1, true));
		}
		if (type != null)
		{
			seq.add(new Asn1TaggedObject(new Asn1OctetString(type.getBytes(StandardCharsets.UTF_8)), 2, true));
		}
		seq.add(new Asn1TaggedObject(new Asn1OctetString(matchValue.getBytes(StandardCharsets.UTF_8)), 3, true));
		// Written only when true, because FALSE is the default.
		if (dnAttributes)
		{
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(true), 4, true));
		}
		return new Asn1TaggedObject(seq, 9, true);
	}

	@Override
	public String toString()
	{
		return "(" + (type == null ? "" : type) + (dnAttributes ? ":dn" : "")
			+ (matchingRule == null ? "" : ":" + matchingRule) + ":=" + matchValue + ")";
	}
}
