package seltato;

/**
 * The filter list that matches when any one of its filters matches: the LDAP "or" choice,
 * tag [1] SET OF Filter. The callers join alternatives (name variants) with it.
 */
public class AndFilter extends OrFilter
{
	public AndFilter()
	{
		super(1);
	}

	public AndFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		super(filterTag);
	}
}
