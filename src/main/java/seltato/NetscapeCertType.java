package seltato;

/**
 * CertExtension Netscape Certificate Type.
 */
public class NetscapeCertType extends CertExtension {

	private boolean sslClient;
	private boolean sslServer;
	private boolean sslCa;

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public NetscapeCertType(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		BitStringValue bitStrValue = (BitStringValue) value;
		int unusedBits = bitStrValue.getUnusedBits();
		// Value must be a BitStringValue with at least one content byte. Only the first byte is
		// read.
		byte data = bitStrValue.getContent()[0];
		// a flag is only read if its bit is not among the unused bits
		sslClient = (data & 0b10000000) > 0;
		// The unused bits are the lowest ones of the byte. The 0x40 bit is unused only when 7 bits
		// are unused.
		if (unusedBits < 7) sslServer = (data & 0b01000000) > 0;
		// For example, unusedBits 2 leaves bits 0x03 unused, so the 0x04 bit is still read. With 3
		// or more unused bits, sslCa stays false.
		if (unusedBits < 3) sslCa = (data & 0b00000100) > 0;
	}

	public boolean isSslCa() {
		return sslCa;
	}

	@Override
	public Asn1ObjectId getOid() {
		return Asn1ObjectId.valueOf(Asn1ObjectId.NETSCAPE_CERT_TYPE);
	}
	
	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		if (sslClient) b.append("SSL-client ");
		if (sslServer) b.append("SSL-server ");
		if (sslCa) b.append("SSL-CA");
		return b.toString();
	}
}
