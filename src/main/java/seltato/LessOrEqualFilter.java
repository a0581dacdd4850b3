package seltato;

/**
 * The [6] less or equal assertion, read from an incoming search.
 */
public class LessOrEqualFilter extends EqualityFilter
{
	public LessOrEqualFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		super(filterTag);
	}
}
