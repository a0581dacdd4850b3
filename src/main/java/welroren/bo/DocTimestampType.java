/*
 * Entity for document timestamp types that holds only a description. validate requires the
 * description and caps it at 512 characters, so a 513-character description fails as TOO_LONG.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class DocTimestampType extends Entity {

	private static final long serialVersionUID = 100011L;

	private static final String[] attributeNames = { "Description"};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {
		String v = getDescription();
		if(v==null) throw new FieldValidationException(this, "Description", BoErrorType.REQUIRED);
		if(v.length()>512) throw new FieldValidationException(this, "Description", BoErrorType.TOO_LONG);
	}

}
