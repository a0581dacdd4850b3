package seltato;

/**
 * The critical acmeIdentifier extension (RFC 8737) of a tls-alpn-01 challenge certificate: the
 * SHA-256 digest of the key authorization as an OCTET STRING.
 */
public class RawValue extends CertExtension {

	static final Asn1ObjectId ACME_IDENTIFIER = Asn1ObjectId.of("1.3.6.1.5.5.7.1.31");

	public RawValue(byte[] keyAuthorizationDigest) {
		this.oid = ACME_IDENTIFIER;
		this.critical = true;
		this.value = new Asn1OctetString(keyAuthorizationDigest);
	}

	/** The extension as read from a certificate. */
	public RawValue(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}
}
