package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * Lookup of smartcard action types with a description only.
 */
public class SmartcardActType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
