/*
 * Maps a numeric IP range to a country id, keyed by the range start. It can't be edited and is not
 * audited, and all three numbers are required. Only the start and the country id have setters.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class CountryWhoIsIP extends Entity
{

	private static final long serialVersionUID = 100002L;

	private Long startIpNum;

	private Long endIpNum;

	private Long countryId;

	private static final String[] attributeNames = { "StartIpNum", "EndIpNum", "CountryId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {
		if(getStartIpNum() == null)
			throw new FieldValidationException(this, "StartIpNum", BoErrorType.REQUIRED);
		if(getEndIpNum() == null)
			throw new FieldValidationException(this, "EndIpNum", BoErrorType.REQUIRED);
		if(getCountryId() == null)
			throw new FieldValidationException(this, "CountryId", BoErrorType.REQUIRED);
	}

	public Long getStartIpNum() {
		return startIpNum;
	}

	public void setStartIpNum(Long startIpNum) {
		this.startIpNum = startIpNum;
	}

	public Long getEndIpNum()
	{
		return endIpNum;
	}

	public Long getCountryId()
	{
		return countryId;
	}

	public void setCountryId(Long countryId)
	{
		this.countryId = countryId;
	}

	@Override
	public String getKeyAttribute() {
		return "startIpNum";
	}

	@Override
	public boolean isAuditable() {
		return false;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
}
