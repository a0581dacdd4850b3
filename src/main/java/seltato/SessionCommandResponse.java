package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The SecSign ID Server's answer to a session command poll: the command ID, the SecSign IDs it is
 * about (none for a keep-alive) and the session to end, if any.
 */
public class SessionCommandResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100102L;

	private long sessionCommandId = -1;
	private String[] secSignIds;
	private String sessionIdToEnd;

	public SessionCommandResponse()
	{
	}

	public SessionCommandResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public long getSessionCommandId()
	{
		return sessionCommandId;
	}

	public void setSessionCommandId(long sessionCommandId)
	{
		this.sessionCommandId = sessionCommandId;
	}

	public String[] getSecSignIds()
	{
		return secSignIds;
	}

	public void setSecSignIds(String[] secSignIds)
	{
		this.secSignIds = secSignIds;
	}

	public String getSessionIdToEnd()
	{
		return sessionIdToEnd;
	}

	public void setSessionIdToEnd(String sessionIdToEnd)
	{
		this.sessionIdToEnd = sessionIdToEnd;
	}
}
