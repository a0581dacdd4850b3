package seltato;

/**
 * What a certificate or a certificate request says of its subject.
 */
public class CertificateInfo {

	private final String subjectName;
	private CertificateParser certificate;

	public CertificateInfo(String subjectName) {
		this.subjectName = subjectName;
	}

	/** What the certificate says of its subject, with the certificate itself. */
	public CertificateInfo(CertificateParser certificate) {
		this(certificate.getSubjectName().getCanonical());
		this.certificate = certificate;
	}

	/** The certificate, or null when the info is that of a certificate request. */
	public CertificateParser getCertificate() {
		return certificate;
	}

	/** The end of the certificate's validity. */
	public java.util.Date getValidUntil() {
		return certificate.getNotAfter();
	}

	/** @return the subject's distinguished name in its string form */
	public String getSubjectName() {
		return subjectName;
	}
}
