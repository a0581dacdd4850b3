package seltato;

/**
 * CertExtension Any Policy.
 */
public class AnyPolicyExtension extends CertExtension {

	/**
	 * Create the empty AnyPolicy extension.
	 */
	public AnyPolicyExtension() {
		// Builds a non-critical AnyPolicy extension whose value is ASN.1 NULL.
		oid = Asn1ObjectId.valueOf(Asn1ObjectId.ANY_POLICY);
		critical = false;
		value = Asn1Null.INSTANCE;
	}

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public AnyPolicyExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		// Shows no content. The result is the indent when indentFirst is set, else empty.
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		return b.toString();
	}

}
