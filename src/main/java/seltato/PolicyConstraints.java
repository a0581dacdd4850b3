package seltato;

import java.text.ParseException;

/**
 * CertExtension Policy constraints.
 */
public class PolicyConstraints extends CertExtension {

	private Asn1Integer requireExplicitPolicy;
	private Asn1Integer inhibitPolicyMapping;

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public PolicyConstraints(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// Each element must be tagged [0] or [1]. Any other tag raises ParseException with the tag
		// number as error offset.
		AsnSequence sequence = (AsnSequence) value;
		for (int i = 0; i < sequence.size(); i++) {
			Asn1TaggedObject tagged = (Asn1TaggedObject) sequence.get(i);
			int tag = tagged.getTagNo();
			switch (tag) {
			case 0:
				// The tag is implicit, so the content is reparsed as an INTEGER (universal tag
				// 0x02).
				requireExplicitPolicy = (Asn1Integer) tagged.getImplicitObject(0x02);
				break;
			case 1:
				inhibitPolicyMapping = (Asn1Integer) tagged.getImplicitObject(0x02);
				break;
			default:
				throw new ParseException("unknown tag in polCnstr: " + tag, tag);
			}
		}
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		StringBuilder b = new StringBuilder();
		String subIndent = currentIndent + "    ";
		if (indentFirst)
			b.append(currentIndent);
		if (null != requireExplicitPolicy) {
			b.append("Eine von ");
			int i = requireExplicitPolicy.getValue().intValue();
			// 0 refers to this CA itself. A value n yields "der n. folgenden", e.g. 2 gives "der
			// 2. folgenden".
			if (0 == i) {
				b.append("dieser");
			} else {
				b.append("der " + i + ". folgenden");
			}
			b.append(" CA festgelegte Richtlinie muss in allen nachfolgenden Zertifikaten der Kette enthalten sein.");
			b.append('\n');
			b.append(subIndent);
		}
		if (null != inhibitPolicyMapping) {
			b.append("Das Ersetzen von Richtlinien durch gleichwertige ist in allen nachfolgenden Zertifikaten der Kette nicht erlaubt");
			int i = inhibitPolicyMapping.getValue().intValue();
			if (0 != i) {
				b.append(" (beginnend mit dem " + i + ". folgenden Zertifikat)");
			}
			b.append('\n');
			b.append(subIndent);
		}
		// Cuts the newline and subIndent left after the last line. At least one field must be set,
		// otherwise the new length is negative and setLength throws.
		b.setLength(b.length() - subIndent.length() - 1);
		return b.toString();
	}
}
