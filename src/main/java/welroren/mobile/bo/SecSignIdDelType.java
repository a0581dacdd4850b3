/*
 * Holds a secSignIdDelTypeId, which is also its key, and a description; validate requires both,
 * with the description capped at 255.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SecSignIdDelType extends Entity {
	
	private static final long serialVersionUID = 20220401001L;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public String keyAttributeList() {
		return "secSignIdDelTypeId";
	}
	
	@Override
	public void validate() throws FieldValidationException {
		// The id is checked first, so a record missing both reports SecSignIdDelTypeId; the
		// description comes from the inherited getDescription.
		if (getSecSignIdDelTypeId() == null) {
			throw new FieldValidationException(this, "SecSignIdDelTypeId", BoErrorType.REQUIRED);
		}
		String description = getDescription();
		if (description == null) {
			throw new FieldValidationException(this, "Description", BoErrorType.REQUIRED);
		}
		if (description.length() > 255) {
			throw new FieldValidationException(this, "Description", BoErrorType.TOO_LONG);
		}
	}
	
	/**
	 * @return the secSignIdDelTypeId
	 */
	public Long getSecSignIdDelTypeId() {
		return secSignIdDelTypeId;
	}
	
	private Long secSignIdDelTypeId;
	
	private static final String[] attributeNames = {
		"secSignIdDelTypeId",
		"description"
	};
}
