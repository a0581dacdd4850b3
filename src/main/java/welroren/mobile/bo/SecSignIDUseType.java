/*
 * A use type with a required description of up to 100 characters and a saveActive flag, both
 * listed as attributes.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SecSignIDUseType extends Entity {
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {
		// getDescription is inherited; null reports REQUIRED before the length test, and 101
		// characters reports TOO_LONG.
		String description = getDescription();
		if (description == null) {
			throw new FieldValidationException(this, "Description", BoErrorType.REQUIRED);
		}
		if (description.length() > 100) {
			throw new FieldValidationException(this, "Description", BoErrorType.TOO_LONG);
		}
	}
	
	/**
	 * @return the saveActive
	 */
	public Boolean getSaveActive() {
		return saveActive;
	}

	private Boolean saveActive;
	
	private static final long serialVersionUID = 20230315001L;
	private static final String[] attributeNames = {
		"Description", "saveActive"
    };
}
