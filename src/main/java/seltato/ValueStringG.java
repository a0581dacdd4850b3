package seltato;

/**
 * CertExtension displayed by the string form of its value.
 */
public class ValueStringG extends CertExtension {

	private String text;

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public ValueStringG(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// The display text is taken once, here. toIndentString prints this stored text and never
		// reads value again.
		text = value.toString();
	}

	@Override
	public Asn1ObjectId getOid() {
		// Returns the fixed OID constant, not the oid passed to the constructor.
		return Asn1ObjectId.valueOf(Asn1ObjectId.VALUE_STRING_G);
	}
	
	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		b.append(text);
		return b.toString();
	}
}
