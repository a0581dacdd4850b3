/*
 * A serializable SecPKI request carrying the organisation's person data fields. getRequestName
 * gives its fixed name, and getErrorResponse wraps a failure in an
 * AdaptOrgPersonDataFieldsResponse, so a failed call still answers with the matching response
 * type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.OrgPersonData;

/**
 * Asks to store the person data fields of the organisation as given.
 */
public class AdaptOrgPersonDataFieldsRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100223L;

	private OrgPersonData[] orgPersonDataFields;

	public void setOrgPersonDataFields(OrgPersonData[] orgPersonDataFields)
	{
		this.orgPersonDataFields = orgPersonDataFields;
	}

	@Override
	public String getRequestName()
	{
		return "AdaptOrgPersonDataFieldsRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new AdaptOrgPersonDataFieldsResponse(errorCode, errorMessage);
	}
}
