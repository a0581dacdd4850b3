package welroren.mobile.bo;

import seltato.ReplicateSecSignIdResponse;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A batch of queued SecSign ID requests sent to a fallback server, which executes them in the order
 * of their IDs, starting with the one it asked for, and answers with the ID it needs next.
 */
public class ReqReplicateSecSignIDRequests extends SecPKIRequest
{
	private static final long serialVersionUID = 100111L;

	private SecSignReqQueueE[] requests;
	private Long startId;
	private String account;
	private String password;
	private String pin;

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new ReplicateSecSignIdResponse(errorCode, errorMessage);
	}

	@Override
	public String getRequestName()
	{
		return "welroren.secsignid.replicatesecsignidrequests";
	}

	@Override
	public String getAccount()
	{
		return account;
	}

	@Override
	public String getPIN()
	{
		return pin;
	}

	public String getPassword()
	{
		return password;
	}

	/** The application account of this server at the fallback server. */
	public void setApplicationPINAuthentication(String account, String password, String pin)
	{
		this.account = account;
		this.password = password;
		this.pin = pin;
	}

	public SecSignReqQueueE[] getRequests()
	{
		return requests;
	}

	public void setRequests(SecSignReqQueueE[] requests)
	{
		this.requests = requests;
	}

	public Long getStartId()
	{
		return startId;
	}

	public void setStartId(Long startId)
	{
		this.startId = startId;
	}
}
