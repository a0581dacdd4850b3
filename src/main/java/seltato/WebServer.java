package seltato;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * This web server implementation works as follows. When started, a listener
 * socket is created and bound to the configured port. The web server waits for
 * incoming TCP-connections to establish. When a new connection is created, a
 * WebServerConnection object is created for it and run in a separate thread.
 */
public class WebServer extends Thread {

    /** The bound server socket (HTTP or HTTPS) */
    private ServerSocket serverSocket;
    /** The name of the network adapter the server socket is bound to:<br> Either the hostname or IP address,
     * or NULL if ALL local network adapters are listened to. */
    private String bindAddress;
    /** The port the server socket is listening to. */
    private int port;
    /** The accepted open connections, which may be pending or being processed. */
    private HashSet<WebServerConnection> connections;
    /** The thread monitoring the open connections to detect pending and overdue open connections. */
    private ConnectionMonitor connectionMonitor;
    /** The maximal number of allowed open connections. */
    private int maxConnections;
    /** The maximal time in milliseconds allowed for reading the header of an incoming web request after which
     * the connection socket will be closed. */
    private int readHeaderTimeout;
    /** The wait time for the connection monitor in milliseconds. */
    private int connectionMonitorWait;

    /**
     * Creates a web server, does not start it. For running the web server use
     * the <code>run()</code> method which is principally inherited by this
     * class or use <code>startServer()</code> which starts the thread itself.
     *
     * @param secure Flag passed on when binding the server socket.
     * @throws ServiceException If the server could not be started.
     */
    public WebServer(boolean secure) throws ServiceException {
    	this(secure, true);
    }
    
    /**
     * Creates a web server, does not start it. For running the web server use
     * the <code>run()</code> method which is principally inherited by this
     * class or use <code>startServer()</code> which starts the thread itself.
     *
     * @param secure Flag passed on when binding the server socket.
     * @param daemon If yes the thread will be a daemon thread, otherwise it will be blocking the VM shutdown.
     * @throws ServiceException If the server could not be started.
     */
    protected WebServer(boolean secure, boolean daemon) throws ServiceException {
        // Runs at minimum priority. Configuration is read before binding, and the socket is bound
        // last, so a bind failure surfaces from this constructor as ServiceException.
        super();
        setDaemon(daemon);
        setPriority(Thread.MIN_PRIORITY);
        setName("HTTPd-" + ThreadIds.of(this) + ">" + ThreadIds.current() );
        ConfigProperties config = getServerConfig();
        connections = new HashSet<WebServerConnection>();
        maxConnections = getMaxSessions(config);
        readHeaderTimeout = readHeaderTimeout(config);
        // Fixed interval between monitor passes. A waiting connection can stay open up to
        // readHeaderTimeout plus 5000 ms before a pass closes it.
        connectionMonitorWait = 5000;
        
        Log.info(getServerName() + ": maximalAllowedConnections=" + maxConnections);
        Log.info(getServerName() + ": readHeaderTimeout=" + readHeaderTimeout);
        Log.info(getServerName() + ": connectionMonitorWait=" + connectionMonitorWait);
        
        port = readPort(config);
        Log.info(getServerName() + ": port=" + port);
        // Binding here means the port is held from construction on, even if the thread is never
        // started.
        bindServerSocket(port, secure);
    }
    
    /**
     * Starts the server listening to the configured port. For every connection
     * establishing with this port a new WebServerConnection object is created
     */
    @Override
    public synchronized void start() {
        // Routed through startServer so the connection monitor always runs before the accept loop.
        // run() uses connectionMonitor whenever an accept fails, so it must not be null by then.
        startServer();
    }
    
    /**
     * Starts the connection monitor and this server thread and logs the address
     * the server is reachable at. When a thread should wait for the web server
     * to exit, it may use join() on the web server thread for this.
     */
    public synchronized void startServer() {
        // Start the thread monitoring the open connections.
        Log.info(this.getName() + ": Starting the " + getServerName() + " connection monitor.");
        connectionMonitor = new ConnectionMonitor();
        connectionMonitor.setName("ConnectionMonitor-" + ThreadIds.of(connectionMonitor) + ">" + ThreadIds.current());
        connectionMonitor.setDaemon(true);
        // Daemon, so the monitor alone never keeps the VM alive. Interruption is its only stop
        // signal.
        connectionMonitor.start();
        // Start this thread.
        super.start();
        // The banner is informational only. A failing host name lookup is logged and the server
        // keeps running.
        try {
            String localhost = InetAddress.getLocalHost().getHostName();
            Log.info("\n===============================================================================\n\n" +
            		"    " + getServerName() + " started successfully at " + (isSecureConnection() ? "https" : "http") + "://" + localhost + ":" + port + "\n" +
            		"    bound to " + (null == bindAddress ? "ALL" : bindAddress) + " server interfaces on port " + port + "\n\n" +
            		"===============================================================================\n");
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Returns false here. The value picks "http" or "https" in the start banner and is passed to
     * acceptSocket.
     */
    protected boolean isSecureConnection() {
        return false;
    }

    /**
     * Runs the web server thread and waits for incoming TCP
     * connections. For each accepted connection a WebServerConnection
     * object is created and run in a separate thread.
     */
    @Override
    public final void run() {
        Log.info("The web server is listening.");
        Socket socket;
        // The accept loop never exits on its own. Every failure is logged and the loop continues.
        while(true) {
            socket = null;
            try {
                socket = acceptSocket(isSecureConnection());
                InetAddress connToAddress = socket.getInetAddress();
                //the remote Server address
                Log.detail("Incoming HTTP request from host address '" + connToAddress.getHostAddress() + "' from port " + socket.getPort() + ".");
                // Checked after accept, so a connection over the limit is first accepted and then
                // closed in the catch block below.
                checkConnectionLimit();
                // create a new server connection object.
                WebServerConnection conn = createConnection(socket);
                // Add connection in the monitor set before it is started.
                synchronized(connections) {
                    connections.add(conn);
                }
                // Added before start so the monitor and the connection count see it from its first
                // moment.
                conn.start();
            } catch (Exception e) {
                Log.error("The web server could not accept a connection: " + e.getMessage());
                Log.exception(e);
                // Closing here releases a socket refused by the limit check or broken during
                // setup.
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException ioE){
                        Log.warn("The web server could not close the socket which has caused an exception in accept(): " + ioE.getMessage());
                        Log.exception(ioE);
                    }
                }
                // An accept failure may come from the connection limit, so closed and overdue
                // connections are purged now instead of waiting up to connectionMonitorWait.
                connectionMonitor.closeIdleConnections();
                /* Wait briefly. Otherwise if accept() always 
                 * returns an exception the CPU usage will run up 100%.
                 */
                try {
                    // The 10 ms pause keeps an accept() that fails every time from spinning the
                    // CPU.
                    sleep(10);
                } catch (InterruptedException ie) {
                    Log.warn("Interrupted while waiting before the next web server socket accept: " + ie.getMessage());
                }
            }
        }
    }

    /**
     * Binds the user defined web server socket to the provided port.
     * @param port The port this TCP service will listen at.
     * @param secure A flag indicating whether a secure (SSL) or an unsecure TCP connection is to be accepted
     * @throws ServiceException In case of a network error.
     */
    protected void  bindServerSocket( int port, boolean secure) throws ServiceException { 
        // A null bind address listens on all local interfaces. A backlog of 0 leaves the queue
        // length to the platform default.
        try {
        	bindAddress = readBindAddress(getServerConfig());
            if (null == bindAddress) {
                serverSocket = new ServerSocket(port);
            } else {
                serverSocket = new ServerSocket(port, 0, InetAddress.getByName(bindAddress));
            }
            ServerSocketRegistry.registerNamed(serverSocket, getServerName());
        } catch (Exception e) {
            // Any failure, including an unknown host name, is reported as ServiceException with
            // only the original message.
            throw new ServiceException("Could not start the web server : " + e.getMessage());
        }
    }

    /**
     * Waits for the TCP listener to accept a connection.
     * @param secure A flag indicating whether a secure (SSL) or an unsecure TCP connection is to be accepted
     * @return The accepted connection socket
     * @throws IOException If accepting the connection fails.
     */
    protected Socket acceptSocket( boolean secure  ) throws IOException {
       return serverSocket.accept(); 
    }
    

    /**
     * Create a WebServerConnection that handles a connected client socket.
     * @param socket The connection socket to the client
     * @return The new connection, not yet started.
     */
    protected WebServerConnection createConnection( Socket socket ) {
        Log.trace("Create new WebServer-connection-object (current active connections: " + getConnectionCount() + ")");
        return new WebServerConnection( this, socket );
    }

    /**
     * The current number of opened connections. These connections might be starting, running or stopping.
     * @return The number of monitored connections
     */
    protected int getConnectionCount() {
        return connections.size();
    }

    /**
     * Returns an iterator over the monitored currently opened connections.
     * @return An iterator over the open connections.
     */
    protected Iterator<WebServerConnection> connectionIterator() {
        return connections.iterator();
    }

    /**
     * Verifies that the current WebServer instance has not reached the limit of concurrent connections.
     */
    protected void checkConnectionLimit() throws SocketException {
        int connectionCount = getConnectionCount();
        // A maximum of 0 or less disables the limit. Closed connections count until the monitor
        // removes them from the set.
        if (maxConnections > 0 && connectionCount >= maxConnections) {
            throw new SocketException("Webserver is busy. Number of current open connections (" + connectionCount 
                    + ") exceeds the allowed maximum of " + maxConnections + " connections. Will terminate the new connection.");
        }
    }

    protected static ConfigProperties getServerConfig() {
    	return RequestContext.getInstance().getServerConfig();
    }
    
    protected int getMaxSessions(ConfigProperties config) {
    	return config.getMaxConnections();
    }
    
    protected int readHeaderTimeout(ConfigProperties config) {
    	return config.getReadHeaderTimeout();
    }
    
    protected int readPort(ConfigProperties config) {
    	return config.getPort();
    }
    
    protected String readBindAddress(ConfigProperties config) {
    	return config.getBindAddress();
    }
    
    /**
     * The name of this server.
     * @return The server name used in log output.
     */
    public String getServerName() {
        return "WebServer";
    }

    /**
     * Reading resource files from the custom layout, from disk and from the server jar.
     * @param name
     * @param httpIfModifiedSince might be {@code null}
     * @param required
     * @return Instance of <code>HttpResponse</code> based on file name.
     * @throws IOException if the file is required and cannot be found.
     */
    public static HttpResponse loadResource( String name, Long httpIfModifiedSince, boolean required ) throws IOException {
        // Lookup order is custom layout, then disk, then the server JAR. The first non-null
        // response wins.
        HttpResponse response;

        // Null is rejected with NullPointerException. One leading slash is dropped, so
        // "/img/a.png" and "img/a.png" name the same resource.
        if (Objects.requireNonNull(name, "Requested HTTP file name is null").startsWith("/")) {
            name = name.substring(1);
        }

        // Try to read resource file from the custom layout
        response = loadFromCustomLayout(name, httpIfModifiedSince);
        if (response != null) {
            return response;
        }

        // Try to read resource file from disk
        response = loadFileFromDisk(name);
        if (response != null) {
            return response;
        }

        // Try to read resource file from jar library
        Log.debug("Load file '" + name + "' from 'Server JAR'.");
        // JAR resources are looked up under the "www/secsignid/" prefix. A missing optional
        // resource returns null.
        response = RequestContext.getInstance().getJarResources().getResource("www/secsignid/" + name);
        if (response == null && required) {
            throw new IOException("Requested file '" + name + "' does not exist in the server's JAR.");
        }
        return response;
    }

    private static HttpResponse loadFromCustomLayout(String name, Long httpIfModifiedSince) {
        HttpResponse response = null;
        RequestContext requestContext = RequestContext.getInstance();
        // Only if an organization is set, read resource file from the org-related custom layout
        if (httpIfModifiedSince != null) {
            OrgTheme theme = requestContext.getOrgTheme(httpIfModifiedSince);
            if (theme.hasCustomCss()) {
                Log.debug("Load file '" + name + "' from 'Custom Layout ZIP'.");
                response = theme.getCustomCss().loadLayout(name);
            }
        }
        return response;
    }

    /**
     * Check if path of file is valid:<br> The path must be a subfolder of the root path of the server.
     */
    public static boolean isPathInServerRoot(String filePath) throws ServiceException {
        // normalize() removes ".." before the check, so "/srv/app/a/../../etc" becomes "/srv/etc"
        // and is rejected. Path.startsWith compares whole name elements, so "/srv/app2" is not
        // inside "/srv/app".
        Path path = Paths.get(new File(filePath).getAbsoluteFile().toURI()).normalize();
        String baseIntegrationPath = System.getProperty("user.dir");
        if (!path.startsWith(Paths.get(new File(baseIntegrationPath).getAbsoluteFile().toURI()).normalize())) {
            Log.error("Requested file '" + path + "' is not a child of server root path.");
            // Never returns false. A path outside the root throws instead.
            throw new ServiceException("Requested file '" + filePath + "' cannot be loaded due to violated permissions");
        }
        return true;
    }

    /**
     * Returns null when no path resolves or the path is not a regular file, so loadResource falls
     * through to the JAR.
     */
    protected static HttpResponse loadFileFromDisk(String name) throws IOException {
        Path path = resolvePath(name); 
        if (path != null) {
            File file = path.toFile();
            if (file.exists() && file.isFile()) {
                return new HttpResponse(FileReader.readBytes(file), file.lastModified(), null, name, null, null);
            }
        }
        return null;
    }

    protected static Path resolvePath(String name) {
        return null;
    }

    /**
     * Monitors the connection set and closes open sockets which are overdue.
     */
    private class ConnectionMonitor extends Thread {

        @Override
        public void run() {
            boolean stopped = false;
            while (!stopped) {
                try {
                    Thread.sleep(connectionMonitorWait);
                } catch (InterruptedException ie) {
                    Log.debug("Webserver connection monitor thread has been interrupted.");
                    stopped = true;
                }
                if (!stopped) {
                    closeIdleConnections();
                }
            }
        }

        /**
         * Goes through all accepted open connections and closes those which are overdue. E.g.
         * if a connection is reading a request header for longer than
         * <i>readHeaderTimeout</i> milliseconds, it is closed.
         */
        private final void closeIdleConnections() {
            try {
                long now = System.currentTimeMillis();
                // Iteration holds the set's lock, and removal goes through the iterator so the
                // loop stays valid.
                synchronized(connections) {
                    Iterator<WebServerConnection> it = connections.iterator();
                    while (it.hasNext()) {
                        final WebServerConnection conn = it.next();
                        if (null == conn) {
                            continue;
                        }
                        // Connections that closed themselves are closed again and removed. close()
                        // skips an already closed socket, and removal frees the slot for
                        // checkConnectionLimit.
                        if (conn.isClosed() || conn.isSocketClosed() ) {
                            conn.close();
                            it.remove();
                            continue;
                        }
                        // The socket is opened -> Check the time limit of the current active request, if any.
                        if (conn.hasActiveRequest() && readHeaderTimeout > 0) {
                            long startTime = conn.getRequestStartTime();
                            // Example: with readHeaderTimeout 30000 and a wait started at
                            // t=100000, the connection is closed at now=130001.
                            if ((now - readHeaderTimeout) > startTime) {
                                Log.debug("Closing the socket of connection " + conn.getConnectionName()
                                + " since no more requests are read and the read timeout of " + readHeaderTimeout
                                + " ms has been reached.");
                                conn.close();
                                it.remove();
                            } else {
                                Log.debug("Connection " + conn.getConnectionName()
                                + " is reading header of request " + conn.getRequestCount() + ".");
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException cme) {
                // A modification during iteration ends only this pass. The next pass after
                // connectionMonitorWait tries again.
                Log.debug("Webserver connection monitor run interrupted by a concurrent modification of the connection set: " + cme.getMessage());
            } catch (Exception e) {
                Log.error("Webserver connection monitor exception: " + e.getMessage());
                Log.exception(e);
            }
        }
    }
}
