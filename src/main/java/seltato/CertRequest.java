package seltato;

/**
 * A certificate of a smartcard to register, with the ID of the certificate profile it was issued
 * under.
 */
public class CertRequest {

	private final CertificateParser certificate;
	private final Long certProfileId;

	public CertRequest(CertificateParser certificate, Long certProfileId) {
		this.certificate = certificate;
		this.certProfileId = certProfileId;
	}

	public CertificateParser getCertificate() {
		return certificate;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}
}
