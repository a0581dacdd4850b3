package seltato;

/**
 * The [5] greater or equal assertion, read from an incoming search.
 */
public class GreaterOrEqualFilter extends EqualityFilter
{
	public GreaterOrEqualFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		super(filterTag);
	}
}
