/*
 * Keeps a naming authority SEQUENCE as given and picks out its optional parts for display.
 * Encoding and both lengths delegate to the stored sequence, so the picked fields never affect the
 * encoded bytes.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

public class NamingAuthority extends Asn1Object implements Asn1Encodable {

	private AsnSequence sequence;
	private Asn1ObjectId namingAuthorityId;
	private Asn1Object namingAuthorityUrl;
	private Asn1Object namingAuthorityText;

	
	public NamingAuthority(AsnSequence s) {

		sequence = s;
		int c = 0;
		// Parts are matched in order by type: an OID first, then an IA5String URL, and whatever
		// element follows is taken as the text. For example, a sequence of an IA5String and
		// another string leaves the id null and sets both url and text.
		if(s.size()>c) {
			Asn1Object o = s.get(c);
			if(o instanceof Asn1ObjectId) {
				namingAuthorityId = (Asn1ObjectId) o;
				c++;
			}
			if(s.size()>c) {
				o = s.get(c);
				if(o instanceof IA5String) {
					namingAuthorityUrl = o;
					c++;
				}
				if(s.size()>c) {
					namingAuthorityText = s.get(c);
				}
			}
		}
	}

	
	@Override
	public byte[] getContent() {
		return sequence.getDerBytes();
	}
	

	@Override
	public void encode(OutputStream str) throws IOException {
		sequence.encode(str);
	}

	
	@Override
	public long getLength() {
		return sequence.getValDerLength();
	}
	
	
	@Override
	public long getEncodedLength() {
		return sequence.getDerLength();
	}
	

	@Override
	public String toIndentString(String indent, boolean addIndent) {
		String indentLess = indent + "    ";
		StringBuilder display = new StringBuilder();
		if (addIndent) {
			display.append(indent);
		}
		display.append("{\n");
		if (null!=namingAuthorityId) {
			display.append(indentLess + "namingAuthorityId = " + namingAuthorityId + "\n");
		}
		if (null!=namingAuthorityUrl) {
			display.append(indentLess + "namingAuthorityUrl = " + namingAuthorityUrl + "\n");
		}
		if (null!=namingAuthorityText) {
			display.append(indentLess + "namingAuthorityText = " + namingAuthorityText + "\n");
		}

		display.append(indent + "}");
		return display.toString();
	}
	
}
