package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter list that matches when every one of its filters matches: the LDAP "and" choice,
 * tag [0] SET OF Filter. The callers join filters that must all hold with it.
 */
public class OrFilter extends LdapFilter
{
	private final int tag;
	protected final List<LdapFilter> filters = new ArrayList<>();

	public OrFilter()
	{
		this(0);
	}

	protected OrFilter(int tag)
	{
		this.tag = tag;
	}

	public OrFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		this(filterTag.getTagNumber());
		try
		{
			AsnSequence set = (AsnSequence) filterTag.getObject(17);
			for (int i = 0; i < set.size(); i++)
			{
				filters.add(LdapFilter.fromAsn1((Asn1TaggedObject) set.get(i)));
			}
		}
		catch (ParseException | ClassCastException e)
		{
			throw new LdapException("Invalid LDAP filter list: " + e.getMessage());
		}
	}

	public void add(LdapFilter filter)
	{
		filters.add(filter);
	}

	/**
	 * @deprecated use {@link #add(LdapFilter)}
	 */
	@Deprecated
	public void addFilter(LdapFilter filter)
	{
		add(filter);
	}

	@Override
	protected Asn1TaggedObject encodeProtocolOp()
	{
		AsnSequence set = new AsnSequence(false);
		for (LdapFilter filter : filters)
		{
			set.add(filter.encodeProtocolOp());
		}
		return new Asn1TaggedObject(set, tag, true);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("(").append(tag == 0 ? '&' : '|');
		for (LdapFilter filter : filters)
		{
			sb.append(filter);
		}
		return sb.append(')').toString();
	}
}
