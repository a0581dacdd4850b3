package seltato;

/**
 * An entity of a SAML metadata document, as a trusted signer of SAML responses.
 */
public class MetadataEntity extends MetadataDescriptor {

	public MetadataEntity(String entityId) {
		super(entityId);
	}
}
