/*
 * Read-only, unaudited entity for a city location. Only the country code is held as a field here,
 * and validate requires it.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class CityLocation extends Entity
{

	private static final long serialVersionUID = 100008L;

	protected String countryShortName2;

	/**
	 * Apart from the country code, these names have no matching field in this class.
	 */
	private static final String[] attributeNames = { "CityLocationId", "CountryShortName2", "Region", "CityName", "PostalCode", "Latitude", "Longitude" };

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
		String v = getCountryShortName2();
		if(v==null) throw new FieldValidationException(this, "countryShortName2", BoErrorType.REQUIRED);
		if(v.length()>4) throw new FieldValidationException(this, "countryShortName2", BoErrorType.TOO_LONG);
	}

	public String getCountryShortName2() {
		return countryShortName2;
	}
}
