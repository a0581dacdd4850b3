package seltato;

/**
 * What a certificate or a certificate request says of its subject.
 */
public class CertificateInfo {

	private final String subjectName;

	public CertificateInfo(String subjectName) {
		this.subjectName = subjectName;
	}

	/** @return the subject's distinguished name in its string form */
	public String getSubjectName() {
		return subjectName;
	}
}
