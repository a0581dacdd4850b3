package welroren.bo;

import seltato.Entity;

/**
 * Lookup of OCSP types with a description only.
 */
public class OcspType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "description" };

	private String description;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
