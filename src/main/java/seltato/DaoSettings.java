package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

/**
 * The calling thread that the DAOs are handed: a client connection of the server with its socket,
 * the user and org it has authenticated and the client certificate it presented. DAOs created
 * outside of a connection get null.
 */
public abstract class DaoSettings extends Thread
{
	/** The socket of the client connection, null for threads without one. */
	protected Socket socket;
	private Long orgId;
	private Long authenticatedUserId;
	private X509Certificate clientCertificate;
	private Entity currentUser;

	protected DaoSettings()
	{
		super();
	}

	protected DaoSettings(Socket socket, Long orgId)
	{
		super();
		this.socket = socket;
		this.orgId = orgId;
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	public InetAddress getRemoteAddress()
	{
		return socket == null ? null : socket.getInetAddress();
	}

	/** The address of this server that the client connected to, null for threads without a socket. */
	public InetAddress getLocalAddress()
	{
		return socket == null ? null : socket.getLocalAddress();
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getAuthenticatedUserId()
	{
		return authenticatedUserId;
	}

	public void setAuthenticatedUserId(Long authenticatedUserId)
	{
		this.authenticatedUserId = authenticatedUserId;
	}

	/** The user (UserId) the connection has authenticated, or null. */
	public Entity getCurrentUser()
	{
		return currentUser;
	}

	public void setCurrentUser(Entity currentUser)
	{
		this.currentUser = currentUser;
	}

	public X509Certificate getClientCertificate()
	{
		return clientCertificate;
	}

	public void setClientCertificate(X509Certificate clientCertificate)
	{
		this.clientCertificate = clientCertificate;
	}

	/**
	 * Reports a condition that needs an administrator: logged as an error, or as a warning when
	 * it is not urgent.
	 */
	public static void raiseAlert(String subject, String message, boolean urgent)
	{
		String text = "ALERT " + subject + ": " + message;
		if (urgent)
			Log.error(text);
		else
			Log.warn(text);
	}
}
