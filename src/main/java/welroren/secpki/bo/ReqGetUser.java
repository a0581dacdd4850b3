package welroren.secpki.bo;

import java.sql.Connection;

import seltato.RequestContext;
import seltato.SecSignIdRecordSet;
import seltato.ServiceException;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A user query of the SecPKI service: the SecSign IDs or the user ids to look up. Sent through the
 * SecPKI API, it is answered by the service of the server that receives it.
 */
public class ReqGetUser extends SecPKIRequest
{
	private static final long serialVersionUID = 100241L;

	private String[] secSignIds;
	private Long[] userIds;

	public String[] getSecSignIds()
	{
		return secSignIds;
	}

	public void setSecSignIds(String[] secSignIds)
	{
		this.secSignIds = secSignIds;
	}

	public Long[] getUserIds()
	{
		return userIds;
	}

	public void setUserIds(Long[] userIds)
	{
		this.userIds = userIds;
	}

	@Override
	public String getRequestName()
	{
		return "ReqGetUser";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		SecSignIdRecordSet response = new SecSignIdRecordSet();
		response.setError(errorCode, errorMessage);
		return response;
	}

	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws ServiceException
	{
		return RequestContext.getInstance().getSecPkiService().getUser(this);
	}
}
