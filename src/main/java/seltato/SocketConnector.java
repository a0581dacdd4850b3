package seltato;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens plain TCP connections with a connect timeout.
 */
public class SocketConnector
{
	/**
	 * @param host the host to connect to
	 * @param port the TCP port
	 * @param keepAlive true to switch on TCP keep-alive for the connection
	 * @param timeoutMillis the connect timeout in milliseconds
	 * @return the connected socket
	 * @throws IOException if the connection cannot be opened in time
	 */
	public static Socket connect(String host, int port, boolean keepAlive, int timeoutMillis) throws IOException
	{
		Socket socket = new Socket();
		try
		{
			socket.setKeepAlive(keepAlive);
			socket.connect(new InetSocketAddress(host, port), timeoutMillis);
			return socket;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}
}
