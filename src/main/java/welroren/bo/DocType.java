/*
 * Entity for document types that holds only a description, which validate requires and caps at 512
 * characters. The numeric type constants 1, 2 and 10 are marked deprecated.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class DocType extends Entity {

	private static final long serialVersionUID = 100013L;

	@Deprecated
	public static final Integer TYPE_1 = 1;
	
	@Deprecated
	public static final Integer TYPE_2 = 2;
	
	@Deprecated
	public static final Integer TYPE_10 = 10;
	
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
