package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * CertExtension Private Key Usage Period.
 */
public class PrivateKeyUsagePeriod extends CertExtension {

	private Date notBefore;
	private Date notAfter;
	
	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public PrivateKeyUsagePeriod(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		AsnSequence sequence = (AsnSequence) value;
		for (int i = 0; i < sequence.size(); i++) {
			Asn1TaggedObject tagged = (Asn1TaggedObject) sequence.get(i);
			int tag = tagged.getTagNo();
			// Both fields are implicit GeneralizedTime, so the content is reparsed with universal
			// tag 0x18. This happens before the tag number is checked, even for unknown tags.
			ASNGeneralizedTime generalizedTime = (ASNGeneralizedTime) tagged.getImplicitObject(0x18);
			switch (tag) {
			case 0:
				notBefore = generalizedTime.getDate();
				break;
			case 1:
				notAfter = generalizedTime.getDate();
				break;
			default:
				// Any tag other than 0 or 1 aborts parsing.
				throw new ParseException("Unknown tag in PrivKeyPeriod: " + tag, 0);
			}
		}
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		StringBuilder b = new StringBuilder();
		String subIndent = currentIndent + "    ";
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		// Either date may be absent, and only the present ones are printed. The Date string uses
		// the default time zone.
		if (notBefore != null) {
			b.append(subIndent);
			b.append("not before = ");
			b.append(notBefore);
			b.append('\n');
		}
		if (notAfter != null) {
			b.append(subIndent);
			b.append("not after = ");
			b.append(notAfter);
			b.append('\n');
		}
		b.append(currentIndent + "}");
		return b.toString();
	}
}
