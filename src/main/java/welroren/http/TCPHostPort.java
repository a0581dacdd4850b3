/*
 * Holds an immutable host name and port pair, with no check of either value.
 */
package welroren.http;

/**
 * A TCP endpoint: host name and port.
 */
public class TCPHostPort
{
	private final String hostName;
	private final int port;

	public TCPHostPort(String hostName, int port)
	{
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName()
	{
		return hostName;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		// Joins the two with a colon, so host h and port 587 give h:587.
		return hostName + ":" + port;
	}
}
