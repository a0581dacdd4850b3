/*
 * Entity for validation error types; REQUIRED (1) and TOO_LONG (2) are the codes that the validate
 * methods of the entities here pass to FieldValidationException.
 */
package welroren.bo;

import seltato.Entity;

public class BoErrorType extends Entity
{

	private static final long serialVersionUID = 100010L;
	
	public static final Long REQUIRED = 1L;
	
	public static final Long TOO_LONG = 2L;

	private static final String[] attributeNames = { "description", "alertText" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
