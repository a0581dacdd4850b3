package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

/**
 * Base class for LDAP search filters (RFC 4511).<br>
 * Each filter is encoded as an ASN.1 tagged object whose tag number selects the filter type.
 */
public abstract class LdapFilter extends Asn1Object implements Asn1Encodable
{
	/**
	 * Returns the only filter if the list contains exactly one filter,
	 * otherwise combines all the filters from the list into one filter (using OR).
	 * @param filters the filters to check and combine or pick out single
	 * @return the single filter or the combined filter
	 */
	@SuppressWarnings("deprecation")	
	public static LdapFilter combine(List<LdapFilter> filters)
	{
		if (filters.size() == 1)
		{
			return filters.get(0);
		}
		else
		{
			OrFilter orFilter = new OrFilter();
			for (LdapFilter filter : filters)
			{
				orFilter.addFilter(filter);
			}
			return orFilter;
		}
	}

	public static LdapFilter fromAsn1(Asn1TaggedObject filterTag) throws LdapException
	{
		int type = filterTag.getTagNumber();
		switch (type)
		{
			case 0: return new OrFilter(filterTag);
			case 1: return new AndFilter(filterTag);
			case 2: return new NotFilter(filterTag);
			case 3: return new EqualityFilter(filterTag);
			case 4: return new SubstringFilter(filterTag);
			case 5: return new GreaterOrEqualFilter(filterTag);
			case 6: return new LessOrEqualFilter(filterTag);
			case 7: return new PresenceFilter(filterTag);
			case 8: return new ApproxMatchFilter(filterTag);
			case 9: return new ExtensibleMatchFilter(filterTag);
			
			default: throw new LdapException("Unknown LDAP filter: type " + type);
		}
	}
	
	/**
	 * Handler for appropriate encoding depending on the subclass of the filter.
	 *
	 * @return an ASN1 tagged object which is filled with filter info of the
	 * corresponding LDAP filter
	 */
	protected abstract Asn1TaggedObject encodeProtocolOp();
	
	@Override
	public void encode( OutputStream stream ) throws IOException
	{
		encodeProtocolOp().encode( stream );
	}

	@Override
	public long getEncodedLength()
	{
		return encodeProtocolOp().getEncodedLength();
	}

	@Override
	public byte[] getContent() throws IOException
	{
		return encodeProtocolOp().getContent();
	}

	@Override
	public long getLength()
	{
		return encodeProtocolOp().getContentLength();
	}
	
	@Override
	public String toIndentString(String prefix, boolean compact) throws ParseException
	{
		return encodeProtocolOp().format(prefix, compact);
	}
}
