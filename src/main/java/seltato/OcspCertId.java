/*
 * Identifies one certificate in OCSP terms by hash algorithm, issuer name hash, issuer key hash
 * and serial number, with value equality for lookups and hex output for logs.
 */
package seltato;

import java.math.BigInteger;
import java.util.Arrays;

public class OcspCertId {

	private AlgorithmIdentifier hashAlgorithm;
	// hash of the issuer name
	private byte[] issuerNameHash;
	// hash of the issuer key
	private byte[] issuerKeyHash;
	// certificate serial number
	private BigInteger serialNumber;

	public OcspCertId(AlgorithmIdentifier hashAlgorithm,
			byte[] issuerNameHash, byte[] issuerKeyHash, BigInteger serialNumber) {
		this.hashAlgorithm = hashAlgorithm;
		this.issuerNameHash = issuerNameHash;
		this.issuerKeyHash = issuerKeyHash;
		this.serialNumber = serialNumber;

	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] getIssuerNameHash() {
		return issuerNameHash;
	}

	public byte[] getIssuerKeyHash() {
		return issuerKeyHash;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public boolean equals(Object obj) {
		// This test also rejects null, since instanceof is false for it.
		if (!(obj instanceof OcspCertId)) {
			return false;
		}
		OcspCertId that = (OcspCertId) obj;
		// compare the hash algorithms first
		if (!this.hashAlgorithm.getAlgorithm().matches(that.getHashAlgorithm().getAlgorithm().getEncoded())) {
			return false;
		}

		// The hash arrays compare by content, not identity, so separately decoded IDs still match.
		if (!Arrays.equals(this.issuerNameHash, that.issuerNameHash)
				|| !Arrays.equals(this.issuerKeyHash, that.issuerKeyHash)
				|| !this.serialNumber.equals(that.serialNumber))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Equal IDs always have equal serials, so this agrees with equals; intValue keeps only the
		// low 32 bits, e.g. serial 4294967301 (2^32 + 5) hashes to 5.
		return serialNumber.intValue();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("hashAlg=").append(getHashAlgorithm().getAlgorithm()).append(", ");
		sb.append("issuerNameHash=")
				.append(HexEncoder.encode(getIssuerNameHash())).append(", ");
		sb.append("issuerKeyHash=")
				.append(HexEncoder.encode(getIssuerKeyHash())).append(", ");
		sb.append("serNum=").append(getSerialNumber());
		return sb.toString();
	}
}
