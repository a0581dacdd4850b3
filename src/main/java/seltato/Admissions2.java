package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Admissions extension data structure.
 * 
 * <i>Admissions ::= SEQUENCE</i><br>
 * <i>{</i><br>
 * 
 * <i>admissionAuthority [0] EXPLICIT GeneralName OPTIONAL,</i><br>
 * <i>namingAuthority [1] EXPLICIT NamingAuthority OPTIONAL,</i><br>
 * <i>professionInfos SEQUENCE OF ProfessionInfo <br>
 * }</i><br>
 */
public class Admissions2 extends Asn1Object implements Asn1Encodable {

	private AsnSequence sequence;
	private GeneralName admissionAuthority;
	private NamingAuthority namingAuthority;
	private ProfessionInfo[] professionInfos;

	/**
	 * Elements may come in any order. Tagged ones are sorted by tag number, and any untagged
	 * element is the professionInfos SEQUENCE. A second untagged element replaces the array built
	 * from the first one.
	 */
	public Admissions2(AsnSequence sequence) throws ParseException {
		this.sequence = sequence;
		for (int i = 0; i < sequence.size(); i++) {
			Asn1Object element = sequence.get(i);
			if (element instanceof Asn1TaggedObject) {
				Asn1TaggedObject tmp = (Asn1TaggedObject) element;
				Asn1Object explicitElement = tmp.getObject();
				if (explicitElement instanceof Asn1ObjectId) // implicitly tagged: reparse the content as SEQUENCE
					explicitElement = tmp.getImplicitObject(0x10);
				switch (tmp.getTagNo()) {
				case 0:
					admissionAuthority = new GeneralName((Asn1TaggedObject) explicitElement);
					break;
				case 1:
					namingAuthority = new NamingAuthority((AsnSequence) explicitElement);
					break;
				default:
					// Tags other than 0 and 1 reject the whole Admissions structure.
					throw new ParseException("Admissions unknown tag: " + tmp.getTagNo(), 0);
				}
			} else {
				List<ProfessionInfo> professionInfoList = new ArrayList<ProfessionInfo>();
				AsnSequence sequence2 = (AsnSequence) element;
				for (int j = 0; j < sequence2.size(); j++) {
					// Every entry must itself be a SEQUENCE. A failing entry aborts parsing of all
					// of them.
					professionInfoList.add(new ProfessionInfo((AsnSequence) sequence2.get(j)));
				}
				professionInfos = professionInfoList.toArray(new ProfessionInfo[0]);
			}
		}
	}

	public ProfessionInfo[] getProfessionInfos() {
		return professionInfos;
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
		String subSubIndent = currentIndent + "        ";
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		if (null != admissionAuthority) {
			b.append(subIndent + "admissionAuthority = \n");
			b.append(admissionAuthority.toIndentString(subIndent, true) + "\n");
		}
		if (null != namingAuthority) {
			b.append(subIndent + "namingAuthority = \n");
			b.append(namingAuthority.toIndentString(subIndent, true) + "\n");
		}
		// The parsed sequence must have held the untagged professionInfos element, or this field
		// is null here. With more than one entry the list is wrapped in braces one level deeper. A
		// single entry is printed at subIndent without braces.
		boolean multi = professionInfos.length > 1;
		b.append(subIndent + "professionInfos = \n");
		if (multi)
			b.append(subIndent + "{\n");
		for (ProfessionInfo professionInfo : professionInfos) {
			b.append(professionInfo.toIndentString(multi ? subSubIndent : subIndent, true) + "\n");
		}
		if (multi)
			b.append(subIndent + "}\n");
		b.append(currentIndent + "}");
		return b.toString();
	}
}
