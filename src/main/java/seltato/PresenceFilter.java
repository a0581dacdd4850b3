/*
 * Models an LDAP presence filter on one attribute name, built directly or decoded as UTF-8 from a
 * tagged object's content, and encoded back as an octet string under tag 7.
 */
package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Matches entries that hold the attribute: [7] AttributeDescription.
 */
public class PresenceFilter extends LdapFilter
{
	private final String attribute;

	public PresenceFilter(String attribute)
	{
		this.attribute = attribute;
	}

	public PresenceFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		try
		{
			this.attribute = new String(filterTag.getContent(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new LdapException("Invalid LDAP presence filter: " + e.getMessage());
		}
	}

	@Override
	protected Asn1TaggedObject encodeProtocolOp()
	{
		return new Asn1TaggedObject(new Asn1OctetString(attribute.getBytes(StandardCharsets.UTF_8)), 7, true);
	}

	@Override
	public String toString()
	{
		// Attribute cn prints as (cn=*).
		return "(" + attribute + "=*)";
	}
}
