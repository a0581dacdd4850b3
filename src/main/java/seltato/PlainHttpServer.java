/*
 * Runs an unencrypted HTTP listener. It binds a server socket, derives the root URL that request
 * threads receive, and then accepts connections without end, handing each one to a request thread
 * created by the shared request context. A bind or host-resolution failure ends the thread after
 * logging. Failures while accepting or starting a handler are logged, the socket is closed if one
 * exists, and the loop resumes after a 10 ms pause.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * HTTP server class without using SSL
 * 
 */
public class PlainHttpServer extends Thread
{
	private int port;
	private String bindAddress;
	private int backlog;
	private RequestContext serverContext;

	public PlainHttpServer(int port, int backlog, String bindAddress, RequestContext serverContext)
	{
		this.port = port;
		this.bindAddress = bindAddress;
		this.backlog = backlog;
		this.serverContext = serverContext;
	}

	
	@Override
	public void run()
	{
		String rootUrl = null;
		ServerSocket ss;

		try
		{
			if( bindAddress==null )
			{
				Log.info("Start plain, UNENCRYPTED "+serverContext.getProtocolName()+" port "+port+", binding to all addresses");
				try {
					// When binding to all addresses, the URL uses the local host name. If that
					// name cannot be resolved, it falls back to localhost with the same port, and
					// binding still goes ahead.
					rootUrl = "http://"+java.net.InetAddress.getLocalHost().getHostName()+":"+port+"/";
				} catch (UnknownHostException e1) {
					Log.error("Local host is unknown: "+e1);
					Log.error(e1);
					rootUrl = "http://localhost:"+port+"/";
				}
				
				ss = new ServerSocket(this.port, this.backlog);
			}
			else
			{
				Log.info("Start plain, UNENCRYPTED "+serverContext.getProtocolName()+" port "+port+
						", binding to "+bindAddress);
				rootUrl = "http://"+bindAddress+":"+port+"/";
				
				InetAddress addr = InetAddress.getByName(bindAddress);
				ss = new ServerSocket(this.port, this.backlog, addr);
			}
			ServerSocketRegistry.register(ss);
		}

		catch (Exception e)
		{
			Log.error("Error when binding the unencrypted server port: "+e);
			Log.error(e);
			return;
		}
	
		int socketTimeout = this.serverContext.getConfig().getSocketTimeout();
		
		while (true)
		{
			Socket s = null;
			try
			{
				s = ss.accept();
				// only set the timeout of the input stream
				s.setSoTimeout(socketTimeout);
				Thread httpServer;
				httpServer = createHandler(s, rootUrl);
				httpServer.start();
			}
			catch(Exception e)
			{
				Log.error("Error when accepting an unencrypted request: "+e);
				Log.error(e);
				// Close any possibly created socket. Might not work, because the
				// exception was thrown in accept, but it was worth a try.
				if( null != s )
				{
					try
					{
						s.close();
					}
					catch(IOException ioe)
					{
						Log.warn("The unencrypted server port could not close the socket that has "+
							"thrown exception in accept(): "+ioe.getMessage());
						Log.error(ioe);
					}
				}
				// Waste 10ms.
				try
				{
					sleep(10L);
				}
				catch(InterruptedException ie)
				{
					Log.warn("Interrupted while waiting before the next unencrypted server socket accept: "+
						ie.getMessage());
				}
			}
		}
	}

	
	/**
	 * Create an http handler thread for an accepted socket.
	 * 
	 * @throws ServiceException
	 */
	public Thread createHandler(Socket s, String baseUrl) throws ServiceException
	{
		Thread httpServer;
		// The new thread is not started here; run starts it after this returns. Its name combines
		// a per-thread id with a running sequence number.
		httpServer = this.serverContext.newRequestThread(s, null, baseUrl);
		
		httpServer.setName("ReqPlain-"+ThreadIds.idOf(httpServer)+">"+ThreadIds.nextId());
		return httpServer;
	}

}
