/*
 * Listens for SMTP connections and starts one SmtpSession thread per accepted socket. Each session
 * gets the same allowed-address set, recipient limit, mail store, domain name and request context.
 * Binding happens once at the start of run, and a failure there is logged and ends the thread. The
 * accept loop then runs without end. Any accept or start failure is logged, the socket is closed
 * if it exists, and the loop waits 10 ms before trying again.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

/**
 * SMTP server
 * 
 */
public class SmtpServer extends Thread {
	private int port;
	private String bindAddress;
	private int backlog;
	private RequestContext serverContext;
	private HashSet<InetAddress> allowedAddresses;
	private int maxRecipients;
	private MailStore mailStore;
	private String domainName;
		
	public SmtpServer(int port, int backlog, String bindAddress, int maxRecipients, MailStore mailStore, String domainName, RequestContext serverContext, HashSet<InetAddress> allowedAddresses) {
		this.port = port;
		this.bindAddress = bindAddress;
		this.backlog = backlog;
		this.serverContext = serverContext;
		this.allowedAddresses = allowedAddresses;
		this.maxRecipients = maxRecipients;
		this.mailStore = mailStore;
		this.domainName = domainName;
	}

	@Override
	public void run() {
		ServerSocket ss = null;

		try {
			if (bindAddress == null) {
				ss = new ServerSocket(this.port, this.backlog);
			} else {
				InetAddress addr = InetAddress.getByName(bindAddress);
				ss = new ServerSocket(this.port, this.backlog, addr);
			}
			ServerSocketRegistry.register(ss);
		}

		catch (Exception e) {
			Log.error("Error when binding SMTP server port: " + e);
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
				// The socket timeout is read once before the loop and bounds each blocking read on
				// the session socket. A handler that cannot be created or started drops into the
				// catch, which closes its socket.
				Thread smtpHandler = createHandler(s);
				smtpHandler.start();
			} catch (Exception e) {
				Log.error("Error when accepting SMTP connection: " + e);
				Log.error(e);
				// Close any possibly created socket. Might not work, because
				// the
				// exception was thrown in accept, but it was worth a try.
				if (null != s) {
					try {
						s.close();
					} catch (IOException ioe) {
						Log.warn(
								"The SMTP server could not close the socket that has thrown exception in accept(): "
										+ ioe.getMessage());
						Log.error(e);
					}
				}
				// Waste 10ms.
				try {
					sleep(10L);
				} catch (InterruptedException ie) {
					Log.warn("Interrupted while waiting before the next SMTP server socket accept: "
							+ ie.getMessage());
				}
			}
		}
	}
	

	/**
	 * Create an SMTP handler here to be able to use the different handlers
	 * 
	 */
	public Thread createHandler(Socket s) {
			// All sessions share the mail store and allowed-address set held by this server.
			Thread smtpHandler = new SmtpSession(s, this.allowedAddresses, this.maxRecipients, this.mailStore, this.domainName, this.serverContext);
			smtpHandler.setName("Smtp-" + ThreadIds.idOf(smtpHandler) + ">" + ThreadIds.nextId());
			return smtpHandler;
	}
}
