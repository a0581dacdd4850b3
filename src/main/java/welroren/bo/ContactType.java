/*
 * Unaudited lookup entity for contact types. It has numeric type constants 1 to 3 and an alias
 * that names type 2 as the shipping address. validate requires a short name and a description.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class ContactType extends Entity
{

	private static final long serialVersionUID = 20211024001L;

	public static final Long TYPE_1 = 1L;
	
	public static final Long TYPE_2 = 2L;
	
	public static final Long TYPE_3 = 3L;

	/** The type of the address that letters are sent to, where it differs from the main address. */
	public static final Long SHIPPING_ADDRESS = TYPE_2;

	private static final String[] attributeNames = { "shortName", "Description" };

	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {
		String v = getShortName();
		if(v==null) throw new FieldValidationException(this, "ShortName", BoErrorType.REQUIRED);
		if(v.length()>20) throw new FieldValidationException(this, "ShortName", BoErrorType.TOO_LONG);
		v=getDescription();
		if(v==null) throw new FieldValidationException(this, "Description", BoErrorType.REQUIRED);
		if(v.length()>100) throw new FieldValidationException(this, "Description", BoErrorType.TOO_LONG);
	}
}
