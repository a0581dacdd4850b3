/*
 * Read-only, unaudited lookup entity for countries with two short codes and a name; validate
 * requires all three and bounds each length.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class Country extends Entity
{

	private static final long serialVersionUID = 100008L;

	protected String countryShortName2;

	protected String countryShortName3;

	/**
	 * validate reports its errors under these same names: ShortName2, ShortName3 and Name.
	 */
	private static final String[] attributeNames = { "countryId", "ShortName2", "ShortName3", "Name" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isAuditable() {
		return false;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void validate() throws FieldValidationException {
		String v = getShortName2();
		if(v==null) throw new FieldValidationException(this, "ShortName2", BoErrorType.REQUIRED);
		if(v.length()>4) throw new FieldValidationException(this, "ShortName2", BoErrorType.TOO_LONG);
		v = getShortName3();
		if(v==null) throw new FieldValidationException(this, "ShortName3", BoErrorType.REQUIRED);
		if(v.length()>6) throw new FieldValidationException(this, "ShortName3", BoErrorType.TOO_LONG);
		v = getName();
		if(v==null) throw new FieldValidationException(this, "Name", BoErrorType.REQUIRED);
		if(v.length()>100) throw new FieldValidationException(this, "Name", BoErrorType.TOO_LONG);
	}

	public String getShortName2() {
		return countryShortName2;
	}

	/**
	 * Stores into countryShortName2; there is no field named shortName2.
	 */
	public void setShortName2(String shortName2) {
		countryShortName2 = shortName2;
	}

	public String getShortName3() {
		return countryShortName3;
	}

	public void setShortName3(String shortName3) {
		countryShortName3 = shortName3;
	}
	
}
