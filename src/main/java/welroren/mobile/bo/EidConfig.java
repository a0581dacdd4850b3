package welroren.mobile.bo;

import seltato.Entity;

/**
 * The eID settings of an organisation: our service URL (also our SAML entity ID), the entity ID of
 * the eID identity provider, our signing and decryption keys (PEM) and the provider's SAML
 * metadata.
 */
public class EidConfig extends Entity {

	private static final long serialVersionUID = 20240101001L;

	private static final String[] attributeNames = { "orgId", "serviceUrl", "idpEntityId", "signingKey",
			"decryptionKey", "metadata" };

	private Long orgId;
	private String serviceUrl;
	private String idpEntityId;
	private String signingKey;
	private String decryptionKey;
	private String metadata;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getIdpEntityId() {
		return idpEntityId;
	}

	public void setIdpEntityId(String idpEntityId) {
		this.idpEntityId = idpEntityId;
	}

	public String getSigningKey() {
		return signingKey;
	}

	public void setSigningKey(String signingKey) {
		this.signingKey = signingKey;
	}

	public String getDecryptionKey() {
		return decryptionKey;
	}

	public void setDecryptionKey(String decryptionKey) {
		this.decryptionKey = decryptionKey;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
}
