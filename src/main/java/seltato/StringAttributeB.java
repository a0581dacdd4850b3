package seltato;

/**
 * Certificate template extension carrying the policy of a requested certificate as a UTF8String,
 * under the OID that ValueStringB reads back.
 */
public class StringAttributeB extends CertExtension {

	public StringAttributeB(String text) {
		this.oid = Asn1ObjectId.valueOf(Asn1ObjectId.VALUE_STRING_B);
		this.critical = false;
		this.value = new AsnUtf8String(text);
	}
}
