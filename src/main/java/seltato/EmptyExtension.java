package seltato;

/**
 * Empty CertExtension.
 */
public class EmptyExtension extends CertExtension {

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public EmptyExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		// The value is kept for the extension data but is never shown.
		this.value = value;
	}
	/**
	 * Return the display string for an empty CertExtension.
	 */
	@Override
	public String toIndentString(String currentIndent, boolean oidTranslated) {
		// Always returns an empty string. Both arguments are ignored, so not even the indent is
		// written.
		return "";
	}
}
