package welroren.secpki.api;

import java.io.Serializable;

/**
 * A request of the SecPKI API, sent serialized to the server. Each request names itself and builds
 * the response that reports an error to its sender.
 */
public abstract class SecPKIRequest implements Serializable
{
	private static final long serialVersionUID = 100001L;

	private Long orgId;
	private String orgShortName;

	/** The response that reports the error to the sender of this request. */
	public abstract SecPKIResponse getErrorResponse(int errorCode, String errorMessage);

	/**
	 * Answers the request on the server for the org (the request's, by short name or ID); null when
	 * the request does not answer itself (the admin dialogs' requests do).
	 */
	public SecPKIResponse serve(Long orgId, java.sql.Connection con) throws java.sql.SQLException, seltato.ServiceException, seltato.SeltaToException
	{
		return null;
	}

	/** The name of the request for the log. */
	public abstract String getRequestName();

	/** The account the request is about, for the log; null when it names none. */
	public String getAccount()
	{
		return null;
	}

	/** The ID the customer gave the request, for the log; null when it gives none. */
	public String getCustomerRequestId()
	{
		return null;
	}

	/** The PIN the request carries, which is never logged; null when it carries none. */
	public String getPIN()
	{
		return null;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/** The short name of the organisation the request is for; it wins over the org ID. */
	public String getOrgShortName()
	{
		return orgShortName;
	}

	public void setOrgShortName(String orgShortName)
	{
		this.orgShortName = orgShortName;
	}
}
