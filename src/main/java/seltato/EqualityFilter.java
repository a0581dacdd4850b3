package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * An attribute value assertion: [3] equality. The subclasses read the other assertions that
 * share this form ([5] greater or equal, [6] less or equal, [8] approximate match). An attribute
 * written in the extensible form "type:rule:" (e.g. "userAccountControl:1.2.840.113556.1.4.803:")
 * is sent as an extensible match with that rule.
 */
public class EqualityFilter extends LdapFilter
{
	private final int tag;
	private final String attribute;
	private final String value;

	public EqualityFilter(String attribute, String value)
	{
		this.tag = 3;
		this.attribute = attribute;
		this.value = value;
	}

	public EqualityFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		this.tag = filterTag.getTagNumber();
		try
		{
			AsnSequence ava = (AsnSequence) filterTag.getObject(16);
			this.attribute = new String(ava.get(0).getContent(), StandardCharsets.UTF_8);
			this.value = new String(ava.get(1).getContent(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new LdapException("Invalid LDAP attribute value assertion: " + e.getMessage());
		}
	}

	@Override
	protected Asn1TaggedObject encodeProtocolOp()
	{
		int ruleStart = attribute.indexOf(':');
		if (tag == 3 && ruleStart > 0 && attribute.endsWith(":"))
		{
			String rule = attribute.substring(ruleStart + 1, attribute.length() - 1);
			return new ExtensibleMatchFilter(attribute.substring(0, ruleStart), rule, value).encodeProtocolOp();
		}
		AsnSequence ava = new AsnSequence(true);
		ava.add(new Asn1OctetString(attribute.getBytes(StandardCharsets.UTF_8)));
		ava.add(new Asn1OctetString(value.getBytes(StandardCharsets.UTF_8)));
		return new Asn1TaggedObject(ava, tag, true);
	}

	@Override
	public String toString()
	{
		String operator = tag == 5 ? ">=" : tag == 6 ? "<=" : tag == 8 ? "~=" : "=";
		return "(" + attribute + operator + value + ")";
	}
}
