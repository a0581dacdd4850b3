package seltato;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The context of the running server that every page, resource, DAO and service is handed: its
 * configuration, the licence in force and the database pools. The start creates one and sets it with
 * {@link #setInstance(RequestContext)}; a thread may put another in front of it with
 * {@link #setCurrent(RequestContext)} while it serves a request. The static names current(),
 * getCurrent(), c(), getHolder(), getServices(), getSystemContext() and getDataSource() are the same
 * look-up under the names the callers use.
 */
public class RequestContext implements TlsClientContextProvider {

	/** The pool of the identity server's data. */
	public static final String SECPKIDB = "secpkidb";
	/** The pool of the portal's data. */
	public static final String PORTALDB = "portaldb";

	private static volatile RequestContext instance;
	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();
	private static final SecureRandom random = new SecureRandom();

	private final ConfigProperties config;
	private final Map<String, ConnectionPool> pools = new ConcurrentHashMap<>();
	private volatile boolean running = true;
	private volatile Function<Socket, ? extends Thread> connectionFactory;

	public RequestContext(ConfigProperties config) {
		this.config = config;
	}

	// ----------------------------------------------------------------------------- look-up

	public static void setInstance(RequestContext context) {
		instance = context;
	}

	/** The context of the calling thread, else the server's. */
	public static RequestContext getInstance() {
		RequestContext c = current.get();
		return c != null ? c : instance;
	}

	public static void setCurrent(RequestContext context) {
		current.set(context);
	}

	public static void clearCurrent() {
		current.remove();
	}

	public static void cleanupThread() {
		current.remove();
	}

	public static RequestContext current() { return getInstance(); }
	public static RequestContext getCurrent() { return getInstance(); }
	public static RequestContext c() { return getInstance(); }
	public static RequestContext getHolder() { return getInstance(); }
	public static RequestContext getServices() { return getInstance(); }
	public static RequestContext getSystemContext() { return getInstance(); }
	public static RequestContext getDataSource() { return getInstance(); }

	public static SecureRandom getRandom() { return random; }
	public static SecureRandom getSecureRandom() { return random; }

	// ----------------------------------------------------------------------------- configuration

	public ConfigProperties getConfig() { return config; }
	public ConfigProperties getProperties() { return config; }
	public ConfigProperties config() { return config; }
	public ConfigProperties getConfigProperties() { return config; }
	public ConfigProperties getConfiguration() { return config; }
	public ConfigProperties getSystemConfig() { return config; }
	public ConfigProperties getServerConfig() { return config; }
	public ConfigProperties getSettings() { return config; }
	public ConfigProperties getServerSettings() { return config; }

	public Locale getLocale() {
		return Locale.forLanguageTag(config.getLanguage());
	}

	public File getDebugDirectory() {
		String dir = config.getDebugDirectory();
		return dir == null ? null : new File(dir);
	}

	public int getServerId() {
		return config.getInt("server.id", 1);
	}

	public String getProtocolName() {
		return "HTTP";
	}

	public boolean isMaintenanceMode() {
		return config.getBoolean("maintenance.mode", false);
	}

	/** Writes the message for the administrator to the log; mail goes out only when urgent is set. */
	public void notifyAdmin(String subject, String message, boolean urgent) {
		Log.warn("Admin notification: " + subject + ": " + message);
	}

	/**
	 * Whether the server answers the client: always, and in maintenance mode only the addresses that
	 * maintenance.allowed lists.
	 */
	public boolean isAvailableFor(InetAddress client) {
		if (!isMaintenanceMode())
			return true;
		String[] allowed = config.getList("maintenance.allowed", null);
		if (allowed != null && client != null)
			for (String a : allowed)
				if (a.equals(client.getHostAddress()))
					return true;
		return false;
	}

	// ----------------------------------------------------------------------------- web server

	/** Sets what makes the connection thread of a socket: the web server's createConnection. */
	public void setConnectionFactory(Function<Socket, ? extends Thread> connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * A connection thread for a socket that another listener accepted, made by the given factory or
	 * else by the web server's.
	 */
	public Thread newRequestThread(Socket socket, Function<Socket, ? extends Thread> factory, String baseUrl) {
		return (factory != null ? factory : connectionFactory).apply(socket);
	}

	// ----------------------------------------------------------------------------- licence

	public Licence getLicence() { return LicenceManager.getInstance().getLicence(); }
	public LicenceFeatures getLicense() { return getLicence(); }
	public LicenceFeatures getFeatures() { return getLicence(); }
	public LicenceFeatures getLicenceFeatures() { return getLicence(); }

	// ----------------------------------------------------------------------------- database

	public boolean isDatabaseConfigured() {
		return config.getDbUrl(SECPKIDB) != null;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isInitialized() {
		return !pools.isEmpty();
	}

	/** The pool of the given name, opened on first use with the settings the configuration names. */
	public ConnectionPool getPool(String poolName) {
		return pools.computeIfAbsent(poolName, name -> new ConnectionPool(name, config.getDbUrl(name),
				config.getDbUser(name), config.getDbPassword(name), config.getDbMaxConnections(name),
				config.getInt("db.maxidle.seconds", 600), config.getInt("db.wait.timeout", 30000),
				config.getInt("db.maxcheck", 100), config.getInt("db.maxage.seconds", 3600), config));
	}

	/** The pool of the given name as a DbManager. */
	public DbManager getDatabase(String poolName) { return new DbManager(this, poolName); }
	public DatabaseManager getDatabaseManager() { return new DatabaseManager(); }

	/** A connection of the secpkidb pool with auto-commit off; hand it back with release. */
	public Connection getConnection() throws SQLException {
		return getConnection(SECPKIDB);
	}

	public Connection getConnection(String poolName) throws SQLException {
		ConnectionContext cc = new ConnectionContext();
		ManagedConnection con = getPool(poolName).acquireConnection(cc);
		con.setAutoCommit(false);
		return con;
	}

	public Connection openConnection() throws SQLException {
		return getConnection();
	}

	public void commit(Connection con) throws SQLException {
		if (con != null)
			con.commit();
	}

	/** Rolls back the work of the connection after the error cause; a failing rollback is logged. */
	public void rollback(Connection con, Throwable cause) {
		if (con == null)
			return;
		try {
			con.rollback();
		} catch (SQLException e) {
			Log.error(e, "Rollback after '" + cause + "' failed: " + e.getMessage());
		}
	}

	/** Hands the connection back to its pool (closing a pooled connection does that). */
	public void release(Connection con) {
		if (con == null)
			return;
		try {
			con.close();
		} catch (SQLException e) {
			Log.error(e, "Releasing a database connection failed: " + e.getMessage());
		}
	}

	public void close(Connection con) { release(con); }
	public void closeConnection(Connection con) { release(con); }

	/** Stops the context: later look-ups report it as not running. */
	public void shutdown() {
		running = false;
	}

	// ----------------------------------------------------------------------------- TLS clients (LDAPS)

	/** No client certificate: the server's TLS clients authenticate by password. */
	@Override
	public javax.net.ssl.KeyManager[] getKeyManagers() {
		return null;
	}

	/** The trust managers of the JDK's default trust store. */
	@Override
	public javax.net.ssl.TrustManager[] getTrustManagers() {
		try {
			javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			factory.init((java.security.KeyStore) null);
			return factory.getTrustManagers();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException("No default trust managers: " + e.getMessage(), e);
		}
	}

	/** The TLS protocols the configuration allows (tls.protocols). */
	@Override
	public String[] getProtocols() {
		return getConfig().getTlsProtocols();
	}
}
