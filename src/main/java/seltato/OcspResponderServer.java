/*
 * Listens for OCSP connections on a configured port and starts one OcspRequestHandler thread per
 * accepted socket, passing along the shared allowed-address set and request context. Binding
 * happens once at the start of run; if it fails, the thread logs and ends without accepting
 * anything. After a successful bind the accept loop never exits. Each accept or start failure is
 * logged, the socket is closed if one exists, and the loop pauses briefly.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

/**
 * Ocsp responder server
 * 
 */
public class OcspResponderServer extends Thread {
	private int port;
	private String bindAddress;
	private int backlog;
	private RequestContext serverContext;
	private HashSet<InetAddress> allowedAddresses;

	
	public OcspResponderServer(int port, int backlog, String bindAddress, RequestContext serverContext, HashSet<InetAddress> allowedAddresses) {
		this.port = port;
		this.bindAddress = bindAddress;
		this.backlog = backlog;
		this.serverContext = serverContext;
		this.allowedAddresses = allowedAddresses;
	}

	@Override
	public void run() {
		ServerSocket ss = null;

		try {
			// A null bind address listens on all local addresses. Otherwise the name is resolved
			// first, so an unresolvable host ends the thread through the catch below.
			if (bindAddress == null) {
				ss = new ServerSocket(this.port, this.backlog);
			} else {
				InetAddress addr = InetAddress.getByName(bindAddress);
				ss = new ServerSocket(this.port, this.backlog, addr);
			}
			ServerSocketRegistry.register(ss);
		}

		catch (Exception e) {
			Log.error("Error when binding OCSP responderserver port: " + e);
			Log.error(e);
			return;
		}
	
		int socketTimeout = this.serverContext.getConfig().getSocketTimeout();

		while (true) {
			Socket s = null;
			try {
				s = ss.accept();
				// only set the timeout of the input stream
				s.setSoTimeout(socketTimeout);
				Thread handler = createHandler(s);
				handler.start();
			} catch (Exception e) {
				Log.info("Error when accepting OCSP request connection: " + e);
				Log.error(e);
				// Close any possibly created socket. Might not work, because
				// the
				// exception was thrown in accept, but it was worth a try.
				if (null != s) {
					try {
						s.close();
					} catch (IOException ioe) {
						Log.warn(
								"The OCSP responder could not close the socket that has thrown exception in accept(): "
										+ ioe.getMessage());
						Log.error(ioe);
					}
				}
				// Waste 10ms.
				try {
					// The 10 ms pause keeps a repeatedly failing accept from spinning the loop at
					// full speed.
					sleep(10L);
				} catch (InterruptedException ie) {
					Log.warn("Interrupted while waiting before the next time stamp server socket accept: "
							+ ie.getMessage());
				}
			}
		}
	}
	

	/**
	 * Create the OCSP handler thread for an accepted socket
	 * 
	 */
	public Thread createHandler(Socket s) {
			OcspRequestHandler handler = new OcspRequestHandler(s, this.allowedAddresses, this.serverContext);
			handler.setName("OCSP-" + ThreadIds.idOf(handler) + ">" + ThreadIds.nextId());
			return handler;
	}
}
