/*
 * Serves one accepted OCSP connection on its own thread. It wraps the socket streams, opens a
 * database connection, and hands both to an OcspResponderServlet together with the caller's
 * address and the allowed-address set. It then commits and closes the socket. On any failure it
 * logs, rolls back and closes the socket, and the database connection is closed on every path.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.HashSet;

class OcspRequestHandler extends Thread {
	private Socket socket;
	private RequestContext serverContext;
	private HashSet<InetAddress> allowedAddresses;

	public OcspRequestHandler(Socket s, HashSet<InetAddress> allowedAddresses, RequestContext ctx) {
		this.socket = s;
		this.serverContext = ctx;
		this.allowedAddresses = allowedAddresses;
	}

	@Override
	public void run() {
		Connection dbConn = null;
		try {
			Log.detail("Incoming OCSP request from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());

			// Read the request data from the http body.
			BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
			OutputStream sout = socket.getOutputStream();
			
			dbConn = this.serverContext.openConnection();
					
			// Nothing is called on the servlet after construction, so the request is handled
			// inside its constructor. The commit below runs only if the constructor returns
			// without throwing.
			new OcspResponderServlet(bin, sout, socket.getInetAddress(), this.allowedAddresses, this.serverContext, dbConn);


			this.serverContext.commit(dbConn);
			// close everything
			socket.close();
		} catch (ThreadDeath td) {
			// pass on this
			throw td;
		}

		catch (Throwable e) {
			Log.error("Error when processing OCSP request connection: " + e);
			Log.error(e);
			
			this.serverContext.rollback(dbConn, e);
								
			try {
				socket.close();
			}

			catch (Exception e1) {
				Log.error("Error when closing OCSP request connection: " + e1);
				Log.error(e1);
			}
		} finally {
			this.serverContext.closeConnection(dbConn);
		}
	}
}
