package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * The entity ID and the certificates a SAML metadata document gives for one entity.
 */
public class MetadataDescriptor {

	private final String entityId;
	private final List<CertificateParser> signingCertificates = new ArrayList<>();
	private final List<CertificateParser> encryptionCertificates = new ArrayList<>();

	public MetadataDescriptor(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public List<CertificateParser> getSigningCertificates() {
		return signingCertificates;
	}

	public List<CertificateParser> getEncryptionCertificates() {
		return encryptionCertificates;
	}
}
