/*
 * Wraps one LDAP filter as its negation, which is read from or encoded as a tag-2 object around
 * the inner filter's own encoding and printed as (!inner).
 */
package seltato;

import java.text.ParseException;

/**
 * Negates a filter: [2] Filter.
 */
public class NotFilter extends LdapFilter
{
	private final LdapFilter filter;

	public NotFilter(LdapFilter filter)
	{
		this.filter = filter;
	}

	public NotFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		try
		{
			this.filter = LdapFilter.fromAsn1((Asn1TaggedObject) filterTag.getObject());
		}
		catch (ParseException | ClassCastException e)
		{
			// An inner element that is not tagged fails the cast and is reported the same way as a
			// parse failure.
			throw new LdapException("Invalid LDAP not filter: " + e.getMessage());
		}
	}

	@Override
	protected Asn1TaggedObject encodeProtocolOp()
	{
		return new Asn1TaggedObject(filter.encodeProtocolOp(), 2, false);
	}

	@Override
	public String toString()
	{
		return "(!" + filter + ")";
	}
}
