/*
 * Carries the IDs of the person data types in use, or an error code and message when the request
 * fails.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The IDs of the person data types in use.
 */
public class UsedPersonDataTypeIdResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100218L;

	/**
	 * Null until set; the serving request fills it in ascending ID order, and leaves it empty when
	 * no IDs are in use.
	 */
	private Integer[] usedPersonDataTypeIds;

	public UsedPersonDataTypeIdResponse()
	{
	}

	public UsedPersonDataTypeIdResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public Integer[] getUsedPersonDataTypeIds()
	{
		return usedPersonDataTypeIds;
	}

	public void setUsedPersonDataTypeIds(Integer[] usedPersonDataTypeIds)
	{
		this.usedPersonDataTypeIds = usedPersonDataTypeIds;
	}
}
