package welroren.bo;

import seltato.Entity;

/**
 * Lookup of OCSP types with a description only.
 */
public class OcspType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
