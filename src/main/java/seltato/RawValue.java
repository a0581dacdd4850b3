package seltato;

/**
 * The critical acmeIdentifier extension (RFC 8737) of a tls-alpn-01 challenge certificate: the
 * SHA-256 digest of the key authorization as an OCTET STRING.
 */
public class RawValue extends CertExtension {

	private static final String ACME_IDENTIFIER = "1.3.6.1.5.5.7.1.31";

	public RawValue(byte[] keyAuthorizationDigest) {
		this.oid = Asn1ObjectId.of(ACME_IDENTIFIER);
		this.critical = true;
		this.value = new Asn1OctetString(keyAuthorizationDigest);
	}
}
