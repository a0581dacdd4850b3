package seltato;

/**
 * Certificate template extension carrying the usage purpose of a requested certificate as a UTF8String,
 * under the OID that ValueStringA reads back.
 */
public class StringAttribute extends CertExtension {

	public StringAttribute(String text) {
		this.oid = Asn1ObjectId.valueOf(Asn1ObjectId.VALUE_STRING_A);
		this.critical = false;
		this.value = new AsnUtf8String(text);
	}
}
