package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A fallback server's answer to a batch of replicated SecSign ID requests: the status of the batch
 * and the ID of the queued request it needs next.
 */
public class ReplicateSecSignIdResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100112L;

	private Long nextId;

	public ReplicateSecSignIdResponse()
	{
	}

	public ReplicateSecSignIdResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public int getStatusCode()
	{
		return getErrorCode();
	}

	public String getStatusMsg()
	{
		return getErrorMessage();
	}

	public Long getNextId()
	{
		return nextId;
	}

	public void setNextId(Long nextId)
	{
		this.nextId = nextId;
	}
}
