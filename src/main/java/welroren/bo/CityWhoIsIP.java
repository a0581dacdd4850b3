/*
 * Maps a range of numeric IP values, from startIpNum to endIpNum, to a city location id. It is
 * keyed by the start of the range, can't be edited and is not audited. validate requires all three
 * numbers.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class CityWhoIsIP extends Entity
{

	private static final long serialVersionUID = 100000L;

	private Long startIpNum;

	private Long endIpNum;

	private Long cityLocationId;

	private static final String[] attributeNames = { "StartIpNum", "EndIpNum", "CityLocationId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {
		if(getStartIpNum()==null) throw new FieldValidationException(this, "startIpNum", BoErrorType.REQUIRED);
		if(getEndIpNum()==null) throw new FieldValidationException(this, "endIpNum", BoErrorType.REQUIRED);
		if(getCityLocationId()==null) throw new FieldValidationException(this, "cityLocationId", BoErrorType.REQUIRED);
	}

	public Long getStartIpNum() {
		return startIpNum;
	}

	public Long getEndIpNum() {
		return endIpNum;
	}

	public Long getCityLocationId() {
		return cityLocationId;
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
