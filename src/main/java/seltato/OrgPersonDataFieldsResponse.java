/*
 * Carries the organisation's person data fields back to the asker, or an error code and message
 * through the second constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.OrgPersonData;

/**
 * The person data fields of the organisation.
 */
public class OrgPersonDataFieldsResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100222L;

	private OrgPersonData[] orgPersonDataFields;

	public OrgPersonDataFieldsResponse()
	{
	}

	/**
	 * OrgPersonDataFieldsRequest.getErrorResponse builds its failures with this.
	 */
	public OrgPersonDataFieldsResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public OrgPersonData[] getOrgPersonDataFields()
	{
		return orgPersonDataFields;
	}
}
