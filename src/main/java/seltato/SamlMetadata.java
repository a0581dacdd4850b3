package seltato;

import java.util.List;

/**
 * A loaded SAML metadata document: its entities and when it was loaded.
 */
public class SamlMetadata {

	private final List<MetadataEntity> entities;
	private final long loadedAt = System.currentTimeMillis();

	public SamlMetadata(List<MetadataEntity> entities) {
		this.entities = entities;
	}

	public List<MetadataEntity> getEntities() {
		return entities;
	}

	public long getLoadedAt() {
		return loadedAt;
	}
}
