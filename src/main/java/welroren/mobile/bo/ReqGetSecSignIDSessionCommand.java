package welroren.mobile.bo;

import seltato.SessionCommandResponse;
import seltato.SessionReport;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Long poll of a portal server at the SecSign ID Server for its next session command. It carries the
 * outcome of the previous command: the command ID (-1 on the first poll), the session reports and
 * the last error.
 */
public class ReqGetSecSignIDSessionCommand extends SecPKIRequest
{
	private static final long serialVersionUID = 100101L;

	private long sessionCommandId = -1;
	private SessionReport[] reports;
	private String lastError;

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new SessionCommandResponse(errorCode, errorMessage);
	}

	@Override
	public String getRequestName()
	{
		return "welroren.secsignid.getsessioncommand";
	}

	public long getSessionCommandId()
	{
		return sessionCommandId;
	}

	public void setSessionCommandId(long sessionCommandId)
	{
		this.sessionCommandId = sessionCommandId;
	}

	public SessionReport[] getReports()
	{
		return reports;
	}

	public void setReports(SessionReport[] reports)
	{
		this.reports = reports;
	}

	public String getLastError()
	{
		return lastError;
	}

	public void setLastError(String lastError)
	{
		this.lastError = lastError;
	}
}
