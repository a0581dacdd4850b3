package seltato;

import java.util.List;

/**
 * The outcome of a verified attestation statement: its attestation type and the certificate
 * chain it was made with (attestation certificate first), and the authenticator's product name
 * once the metadata named it.
 */
public class AttestationResult {

	private final AttestationType attestationType;
	private final List<byte[]> certificateChain;
	private String productName;

	public AttestationResult(AttestationType attestationType, List<byte[]> certificateChain) {
		this.attestationType = attestationType;
		this.certificateChain = certificateChain;
	}

	public AttestationType getAttestationType() {
		return attestationType;
	}

	public List<byte[]> getCertificateChain() {
		return certificateChain;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
