package seltato;

import java.text.ParseException;

/**
 * CertExtension Role.
 * 
 * <i> Role ::= SEQUENCE<br>
 * <br>
 * { roleAuthority [0] GeneralName OPTIONAL,<br>
 * roleName [1] GeneralName<br>
 * }</i>
 */
public class RoleAttribute extends CertExtension {

	private GeneralName roleAuthority;
	private GeneralName roleName;

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public RoleAttribute(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// A non-SEQUENCE value is rejected with a ParseException instead of failing on the cast.
		if (!(value instanceof AsnSequence))
			throw new ParseException("Attribute Role must be SEQUENCE, not " + value, 0);
		AsnSequence sequence = (AsnSequence) value;
		int i = 0;
		Asn1TaggedObject tagged = (Asn1TaggedObject) sequence.get(i);
		// The optional [0] roleAuthority can only come first. When present, roleName must be the
		// next element.
		if (tagged.getTagNo() == 0) {
			// The tagged content must itself be a tagged GeneralName, i.e. the outer tag is
			// explicit.
			roleAuthority = new GeneralName((Asn1TaggedObject) tagged.getObject());
			i++;
			tagged = (Asn1TaggedObject) sequence.get(i);
		}
		// roleName [1] is required at this position. Elements after it are ignored.
		if (tagged.getTagNo() != 1)
			throw new ParseException("Invalid tag " + tagged.getTagNo() + " in attribute Role: " + sequence, 0);
		roleName = new GeneralName((Asn1TaggedObject) tagged.getObject());
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		StringBuilder b = new StringBuilder();
		String subIndent = currentIndent + "    ";
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		if (roleAuthority != null) {
			b.append(subIndent + "Role authority: " + roleAuthority + '\n');
		}
		b.append(subIndent + "Role name: " + roleName + '\n');
		b.append(currentIndent + "}");
		return b.toString();
	}
}
