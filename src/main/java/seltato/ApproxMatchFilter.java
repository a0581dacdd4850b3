package seltato;

/**
 * The [8] approximate match assertion, read from an incoming search.
 */
public class ApproxMatchFilter extends EqualityFilter
{
	public ApproxMatchFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		super(filterTag);
	}
}
