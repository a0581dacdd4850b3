/*
 * Models an LDAP substring filter, built from an attribute and one contained text or decoded from
 * a tagged element into an optional initial part, any parts and an optional final part. It is then
 * encoded as context tag 4 or printed as text.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A substring assertion: [4] SEQUENCE { type, SEQUENCE OF CHOICE { initial [0], any [1],
 * final [2] } }. Built from an attribute and a text, it matches values that contain the text.
 */
public class SubstringFilter extends LdapFilter
{
	private final String attribute;
	private String initial;
	private final List<String> any = new ArrayList<>();
	private String last;

	public SubstringFilter(String attribute, String contained)
	{
		this.attribute = attribute;
		this.any.add(contained);
	}

	public SubstringFilter(Asn1TaggedObject filterTag) throws LdapException
	{
		try
		{
			AsnSequence seq = (AsnSequence) filterTag.getObject(16);
			this.attribute = new String(seq.get(0).getContent(), StandardCharsets.UTF_8);
			AsnSequence parts = (AsnSequence) seq.get(1);
			for (int i = 0; i < parts.size(); i++)
			{
				Asn1TaggedObject part = (Asn1TaggedObject) parts.get(i);
				String text = new String(part.getContent(), StandardCharsets.UTF_8);
				switch (part.getTagNumber())
				{
					case 0: initial = text; break;
					// Any parts accumulate in order; a repeated initial or final part overwrites
					// the earlier one.
					case 1: any.add(text); break;
					case 2: last = text; break;
					default: throw new LdapException("Unknown substring choice " + part.getTagNumber());
				}
			}
		}
		catch (LdapException e)
		{
			// Rethrown as is, so the unknown-choice message is not wrapped by the catch below.
			throw e;
		}
		catch (Exception e)
		{
			// Failed casts or missing elements surface as LdapException.
			throw new LdapException("Invalid LDAP substring filter: " + e.getMessage());
		}
	}

	@Override
	protected Asn1TaggedObject encodeProtocolOp()
	{
		// Parts are always written as initial, then any, then final, whatever order they were
		// decoded in.
		AsnSequence parts = new AsnSequence(true);
		if (initial != null)
		{
			parts.add(part(initial, 0));
		}
		for (String text : any)
		{
			parts.add(part(text, 1));
		}
		if (last != null)
		{
			parts.add(part(last, 2));
		}
		AsnSequence seq = new AsnSequence(true);
		seq.add(new Asn1OctetString(attribute.getBytes(StandardCharsets.UTF_8)));
		seq.add(parts);
		return new Asn1TaggedObject(seq, 4, true);
	}

	private static Asn1TaggedObject part(String text, int tag)
	{
		return new Asn1TaggedObject(new Asn1OctetString(text.getBytes(StandardCharsets.UTF_8)), tag, true);
	}

	@Override
	public String toString()
	{
		// Attribute cn with only the any part bob gives (cn=*bob*); initial a and final z with no
		// any parts give (cn=a*z).
		return "(" + attribute + "=" + (initial == null ? "" : initial) + "*" + String.join("*", any)
			+ (any.isEmpty() ? "" : "*") + (last == null ? "" : last) + ")";
	}
}
