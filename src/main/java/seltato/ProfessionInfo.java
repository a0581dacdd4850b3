package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Admission extension data structure.
 * 
 * ProfessionInfo ::= SEQUENCE <br>
 * { namingAuthority [0] EXPLICIT NamingAuthority OPTIONAL, <br>
 * professionItems SEQUENCE OF DirectoryString, <br>
 * professionOIDs SEQUENCE OF OBJECT IDENTIFIER OPTIONAL, <br>
 * registrationNumber PrintableString OPTIONAL, <br>
 * addProfessionInfo OCTET STRING OPTIONAL <br>
 * }<br>
 */
public class ProfessionInfo extends Asn1Object implements Asn1Encodable {

	private AsnSequence sequence;
	private NamingAuthority namingAuthority;
	private AsnSequence professionItems;
	private AsnSequence professionOids;
	private Asn1Object registrationNumber;
	private Asn1OctetString addProfessionInfo;
	private String[] professionItemStrings;

	/**
	 * Reads the fields by position. An optional tagged namingAuthority may come first, then the
	 * professionItems SEQUENCE, which is required. The three optional trailing fields follow after
	 * it.
	 */
	public ProfessionInfo(AsnSequence sequence) throws ParseException {
		this.sequence = sequence;
		int i = 0;
		Asn1Object element = sequence.get(i);
		// Any tagged first element is taken as namingAuthority, whatever its tag number.
		if (element instanceof Asn1TaggedObject) {
			AsnSequence tmp = (AsnSequence) ((Asn1TaggedObject) element).getObject();
			namingAuthority = new NamingAuthority(tmp);
			i++;
		}
		professionItems = (AsnSequence) sequence.get(i);
		List<String> professionItemList = new ArrayList<String>();
		for (int j = 0; j < professionItems.size(); j++) {
			professionItemList.add(professionItems.get(j).toString());
		}
		// Holds each item's toString in input order. An empty professionItems gives an empty
		// array, not null.
		professionItemStrings = professionItemList.toArray(new String[0]);
		i++;
		if (sequence.size() > i) {
			element = sequence.get(i);
			// Only a SEQUENCE is taken as professionOids. Otherwise the same element is taken as
			// registrationNumber below, unless it is an OCTET STRING.
			if (element instanceof AsnSequence) {
				professionOids = (AsnSequence) element;
				i++;
			}
			if (sequence.size() > i) {
				if (!(sequence.get(i) instanceof Asn1OctetString)) {
					registrationNumber = sequence.get(i);
					i++;
				}
				if (sequence.size() > i) {
					// The last optional field must be an OCTET STRING. Elements after it are
					// ignored.
					addProfessionInfo = (Asn1OctetString) sequence.get(i);
				}
			}
		}
	}

	public String[] getProfessionItemStrings() {
		return professionItemStrings;
	}

	/**
	 * Returns the ASN.1-encoded data as got during initialization.
	 */
	@Override
	public byte[] getEncoded() {
		// Returns the received sequence. It is never rebuilt from the parsed fields.
		return sequence.getEncoded();
	}

	/**
	 * Write the ASN.1-encoded data as got during initialization to the stream.
	 */
	@Override
	public void encode(OutputStream out) throws IOException {
		sequence.encode(out);
	}

	/**
	 * Obtain the ASN.1 data length for the encoding got during initialization.
	 * @see Asn1Object#getLength()
	 */
	@Override
	public long getLength() {
		return sequence.getLength();
	}

	/**
	 * Obtain the ASN.1-coded data length for the encoding got during
	 * initialization.
	 */
	@Override
	public long getEncodedLength() {
		return sequence.getEncodedLength();
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) throws ParseException {
		String subIndent = currentIndent + "    ";
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		if (null != namingAuthority) {
			b.append(subIndent + "namingAuthority = \n");
			b.append(namingAuthority.toIndentString(subIndent, true) + "\n");
		}
		b.append(subIndent + "professionItems = \n");
		b.append(professionItems.toIndentString(subIndent, true) + "\n");
		if (null != professionOids) {
			b.append(subIndent + "professionOids = \n");
			b.append(professionOids.toIndentString(subIndent, true) + "\n");
		}
		if (null != registrationNumber) {
			b.append(subIndent + "registrationNumber = " + registrationNumber + "\n");
		}
		if (null != addProfessionInfo) {
			b.append(subIndent + "addProfessionInfo = " + addProfessionInfo + "\n");
		}
		b.append(currentIndent + "}");
		return b.toString();
	}
}
