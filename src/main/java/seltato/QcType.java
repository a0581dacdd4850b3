package seltato;

/**
 * Qualified certificate statement on the certificate types (electronic
 * signatures, electronic seals, website authentication).
 */
public class QcType extends CertExtension {

	private boolean electronicSignatures;
	private boolean electronicSeals;
	private boolean websiteAuthentication;
	
	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public QcType(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// Value must be a SEQUENCE of OBJECT IDENTIFIERs. Unknown OIDs are ignored, and a repeated
		// OID just sets the same flag again.
		AsnSequence sequence = (AsnSequence) value;
		for (int i = 0; i < sequence.size(); i++) {
			Asn1ObjectId objectId = (Asn1ObjectId) sequence.get(i);
			if (objectId.matches(Asn1ObjectId.QC_TYPE_ESIGN)) electronicSignatures = true;
			else if (objectId.matches(Asn1ObjectId.QC_TYPE_ESEAL)) electronicSeals = true;
			else if (objectId.matches(Asn1ObjectId.QC_TYPE_WEB)) websiteAuthentication = true;
		}
	}

	public boolean isElectronicSeals() {
		return electronicSeals;
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		// Each present type ends in a space. With no known type the text reads "Certificate for as
		// defined in ...".
		b.append("Certificate for ");
		if (electronicSignatures) b.append("electronic signatures ");
		if (electronicSeals) b.append("electronic seals ");
		if (websiteAuthentication) b.append("website authentication ");
		b.append("as defined in Regulation (EU) No 910/2014");
		return b.toString();
	}
}
