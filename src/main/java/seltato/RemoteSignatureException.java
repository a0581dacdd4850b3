package seltato;

/**
 * A signature service refused to sign; it carries the service's own message.
 */
public class RemoteSignatureException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	private final String remoteMessage;

	public RemoteSignatureException(String message, String remoteMessage)
	{
		super(message);
		this.remoteMessage = remoteMessage;
	}

	public String getRemoteMessage()
	{
		return remoteMessage;
	}
}
