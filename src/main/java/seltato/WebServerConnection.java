package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class implements the server side of a HTTP connection. This
 * implementation supports multiple requests on a server side TCP connection
 * (persistent connections), but it does not support pipelining.
 */
public class WebServerConnection extends DaoSettings implements HttpConnection {

    /** Used to assign a connection identifier to every connection within this server instance. */
    protected static long connectionCounter = 0;
    /** The flag showing if the connection is closed. */
    private boolean closed;
    /** The instance of the web server this connection is accepted by. */
    private WebServer server;
    /** The name of this connection. */
    protected String connectionName;
    /** The actual request currently processed or processed by the current thread, respectively. */
    private HttpRequestContext currentRequest;
    /** The number of requests is assigned to this connection. */
    private long requestCount;
    /** The timestamp in epoch milliseconds at which waiting for the current request started. */
    private long requestStartTime;

    private welroren.user.bo.UserId certificateUser;

    /**
     * Creates a new webserver connection for a given web server instance and a given connection socket.
     * Increases the connection counter.
     *
     * @param server The web server instance this connection belongs to
     * @param socket The socket used for the communication with the client
     */
    public WebServerConnection( WebServer server, Socket socket ) {
        super( socket, null );
        this.server = server;
        // Names run Conn-0, Conn-1, and so on. The counter is static and shared by every server in
        // the process.
        this.connectionName = "Conn-" + connectionCounter++;
        setName(server.getName() + ">" + getConnectionName());
        // The counter goes back to 0 before the long overflows, so numbers stay non-negative but
        // can repeat after the wrap.
        if (connectionCounter +1 == Long.MAX_VALUE) {
            Log.info("Reset counter of processed requests due to long domain range exceeding.");
            connectionCounter = 0;
        }
    }

    /**
     * Creates a new instance of WebServerConnection. As this is a thread,
     * the no-args constructor is used here to benefit from the thread class
     * and be more flexible in subclasses
     */
    public WebServerConnection() {
        super();
    }

    /**
     * Runs the HTTP end server connection thread. An exception is
     * thrown if the client side TCP connection has been closed.<br>
     * This method uses the socket streams for data input and output
     * to allow for consecutive requests on a single connection.
     */
    @Override
    public void run() {
        InputStream inStream = null;
        try {
            Socket socket = this.socket;
            InetAddress connToAddress = getRemoteAddress();
            inStream = getInputStream();
            // no reader is used but the input stream directly because of the binary upload data
            requestCount = 0;
            // Repeat command processing and responding on the same connection
            // as long as the client wants keeping it alive.
            while(true) {
                Log.debug("Expecting " + requestCount + ". HTTP request from '" + connToAddress + "' from port " + socket.getPort() );
                // Set before every wait, including the idle wait on a kept-alive connection. The
                // monitor's readHeaderTimeout therefore also bounds idle keep-alive time.
                requestStartTime = System.currentTimeMillis();
                
                // Pass on the certificate presented by a TLS client, if any.
                if (this.socket instanceof LdapSslSocket) {
                    try {
                        CertificateParser[] certChain = ((LdapSslSocket)this.socket).getPeerCertificates();
                        if (null != certChain) {
                            // Only the first chain entry is passed on. Certificate errors are
                            // logged and the request is still read.
                            setClientCertificate(certChain[0].getCertificate());
                        }
                    } catch (Exception e) {
                        Log.warn("Could not process the certificate presented by the TLS client: " + e.getMessage());
                    }
                }
                
                // Read the request and its POST data
                // This is blocking as long as there is data coming over the socket.
                currentRequest = newRequest();
                // While the header is read, hasActiveRequest() is true and the monitor may close
                // the socket. That ends this loop through an exception.
                currentRequest.readRequest();
                // Check if the client wants a persistent connection
                boolean persistentReqested = currentRequest.isKeepAlive();

                // If the web server has been terminated, then the request may be
                // incomplete and the socket closed.
                // In this case the connection has to be terminated instead of
                // sending a response.
                if (isSocketClosed()) {
                    Log.warn("The webserver socket has been closed or the output "
                            + "has been shutdown before the request could be processed.");
                    return;
                }

                // Now process the GET or POST request and respond to it.
                HttpRequestContext readRequest = currentRequest;
                // The keep-alive flag is taken before the handler replaces currentRequest. The
                // handler is built from the read request before that request is released.
                currentRequest = HandlerFactory.createHandler(readRequest, this);

                readRequest.release();
                // Check if this server instance is in maintenance mode and reject the request in this case.
                if (!RequestContext.getInstance().isAvailableFor(connToAddress)) {
                    // Addresses not allowed during maintenance get a 403 instead of processing.
                    // The connection may still be kept alive afterwards.
                    currentRequest.sendError(403, "This server is in maintenance mode.", null, true);
                } else {
                    currentRequest.process();
                }

                // Check if the connection can be kept alive
                // - the input and output streams are available because the web server has not been terminated
                // - the client wants a persistent connection.
                if (isSocketClosed()) {
                    Log.info("Socket has been closed or the output was shutdown.");
                    return;
                }
                if (!persistentReqested) {
                    Log.debug("The web server connection shall be closed.");
                    return;
                }
                // Released before the next iteration, so at most one request is held per
                // connection.
                currentRequest.release();
                requestCount++;
            }
        } catch (Exception e) { // normal to be thrown e.g. when the client closed the connection
            // Client resets and status 423 are expected endings and are logged at debug. Other
            // errors are warned only if close() had not run, because closing the socket elsewhere
            // makes the blocked read fail.
            int statusCode = e instanceof ServiceException ? ((ServiceException) e).getStatusCode() : -1;
            String message = e.getMessage();
            if (message != null && message.startsWith("Connection reset")) {
                Log.debug("HTTP socket closed by client: " + e.getMessage());
            } else if (statusCode == 423){
                Log.debug("HTTP socket closed by client: " + e.getMessage());
            } else if (!closed ) {
                Log.warn(e.getMessage());
                Log.exception(e);
            }
        } finally {
            // Runs on every exit path, including the returns inside the loop.
            if (inStream != null) {
                try { inStream.close(); } catch (IOException e) { Log.exception(e, "Error when closing socket stream."); }
            }
            close();
        }
    }

    /**
     * Returns a new request context instance for reading the next request of this connection.
     * @return The new request context.
     */
    protected HttpRequestContext newRequest() {
        return new HttpRequestContext(this);
    }

    //Closes the connection. The close is synchronized to not close during running
    // a service. Invoking run after close() has been called is not supported.
    public final synchronized void close() {
        // closed is set before the socket is closed, so a read failing in run() because of it
        // stays quiet. Repeated calls skip the socket.
        if ( socket != null &&
                !closed ) {
            this.closed = true;
            if ( !isSocketClosed() ) {
                try {
                    this.socket.close();
                    Log.debug("Closed the HTTP server connection socket of connection " + getConnectionName() + ".");
                } catch (Exception e) {
                    Log.warn("Could not close the HTTP server connection socket: " + e.getMessage());
                    Log.exception(e);
                }
            }
        }
        if (null != this.currentRequest) {
            Log.debug("Close webserver connection " + getConnectionName() + " request " + getRequestCount() + ".");
            this.currentRequest.release();
            this.currentRequest = null;
        }
        // After close the server reference is null, so getServer() returns null from then on.
        this.server = null;
    }

    //The connection state.
    public boolean isClosed() {
        return closed;
    }

    //The server instance this connection belongs to.
    protected WebServer getServer() {
        return this.server;
    }

    //The current request handling instance if any. A value <i>null</i> indicates that the connection has just started.
    public HttpRequestContext getCurrentRequest() {
        return currentRequest;
    }

    /**
     * The instance name of the connection object. The name contains a sequence number
     * of the connections created in this process.
     * @return The connection name.
     */
    public String getConnectionName() {
        return connectionName;
    }

    /**
     * Takes the SecPKI API response of the current request; connections that serve the SecPKI API
     * keep it to send it as the answer.
     */
    public void sendApiResponse(welroren.secpki.api.SecPKIResponse response) throws ServiceException {
        throw new ServiceException("The connection " + getConnectionName() + " does not serve the SecPKI API.");
    }

    /**
     * Writes a SecPKI API response in the form the API clients read: a serialized Java object. SOAP
     * clients are not served.
     */
    protected void writeApiResponse(welroren.secpki.api.SecPKIResponse response, boolean soap, OutputStream out) throws IOException {
        if (soap)
            throw new IOException("SOAP answers of the SecPKI API are not served.");
        java.io.ObjectOutputStream objects = new java.io.ObjectOutputStream(out);
        objects.writeObject(response);
        objects.flush();
    }

    /**
     * The sequence number of the request that is processed or has been processed at last execution.
     */
    public long getRequestCount() {
        return requestCount;
    }

    /**
     * The timestamp at which waiting for the current request has been started.
     */
    long getRequestStartTime() {
        return requestStartTime;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return super.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return super.getOutputStream();
    }

    /**
     * Returns an indication if the header of an incoming request is being read in this connection.
     * @return True if a current request exists and is reading its header.
     */
    public boolean hasActiveRequest() {
        return this.currentRequest != null && this.currentRequest.isReadingHeader();
    }

    /**
     * Checks whether the connection socket is missing or has been closed. This also
     * is true if the output stream of the socket has been shutdown.
     * @return True if the socket can no longer be used for a response.
     */
    public boolean isSocketClosed() {
        // An output shutdown also counts as closed, because no response could be sent.
        return this.socket == null ||
                this.socket.isClosed() ||
                this.socket.isOutputShutdown();
    }

    /** The user that the TLS client certificate logs in, as the last isCertificateRejected found. */
    public welroren.user.bo.UserId getCertificateUser() {
        return this.certificateUser;
    }

    /**
     * Whether the TLS client certificate logs no user in: none was presented, it is outside its
     * validity, it is not among the user certificates, it is revoked (unless revoked ones are
     * accepted), or it belongs to no user or to several users of the organisation (of any, if null).
     */
    public boolean isCertificateRejected(Long orgId, boolean acceptRevoked, java.sql.Connection con)
            throws java.sql.SQLException, ServiceException {
        this.certificateUser = null;
        java.security.cert.X509Certificate certificate = getClientCertificate();
        if (certificate == null) return true;
        try {
            certificate.checkValidity();
        } catch (java.security.cert.CertificateException e) {
            return true;
        }
        RequestContext context = RequestContext.getInstance();
        welroren.user.bo.UserCertificate stored = new welroren.user.bo.UserCertificate();
        stored.setSerialNumber(certificate.getSerialNumber().toString(10));
        stored = new CertificateDao(context, this).findCertificates(stored, con).stream()
                .filter(c -> java.util.Arrays.equals(c.getCertificate(), encoded(certificate))).findFirst().orElse(null);
        if (stored == null || (stored.getRevocationDate() != null && !acceptRevoked)) return true;
        welroren.user.bo.UserCrtBelongsTo owner = new welroren.user.bo.UserCrtBelongsTo();
        owner.setHashCertificate(Base64Util.hashCertificate(stored));
        if (orgId != null) owner.setOrgId(orgId);
        java.util.List<welroren.user.bo.UserCrtBelongsTo> owners = new UserCrtBelongsToDao(context, this).findByExample(owner, con);
        if (owners.size() != 1) return true;
        this.certificateUser = new welroren.user.bo.UserId();
        this.certificateUser.setId(owners.get(0).getUserIdId());
        return false;
    }

    private static byte[] encoded(java.security.cert.X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            return null;
        }
    }
}
