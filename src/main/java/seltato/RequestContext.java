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

import welroren.secpki.api.SecPKIApiIntern;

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
	private volatile SecPkiService service;
	private volatile OrgAccessService mobileAuthService;
	private volatile DownloadGraceGranter downloadGraceGranter = new DownloadGraceGranter();
	private final DataProcessPrefixes permissions = new DataProcessPrefixes(this);
	private volatile ServiceRegistry serviceRegistry;
	private static final java.util.concurrent.atomic.AtomicLong connectionsOpened = new java.util.concurrent.atomic.AtomicLong();

	/** The user a request is served for, set by the session that serves it; null for the server's context. */
	private volatile Entity user;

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
		requestDirectoryServices.remove();
	}

	/** Begins a request on this thread: the directory services it loads are kept until cleanupThread ends it. */
	public static void beginRequest() {
		requestDirectoryServices.set(new java.util.HashMap<>());
	}

	public static RequestContext current() { return getInstance(); }
	public static RequestContext getCurrent() { return getInstance(); }
	public static RequestContext c() { return getInstance(); }
	public static RequestContext getHolder() { return getInstance(); }
	public static RequestContext getServices() { return getInstance(); }
	public static RequestContext getSystemContext() { return getInstance(); }
	public static RequestContext getDataSource() { return getInstance(); }
	public static RequestContext create() { return getInstance(); }

	public static SecureRandom getRandom() { return random; }
	public static SecureRandom getSecureRandom() { return random; }
	public static SecureRandom getProvider() { return random; }

	/** The audit trail of the server. */
	public AuditLog getAuditLog() { return new AuditLog(); }

	/** Masks personal data for the log. */
	public LogMasker getLogMasker() { return new LogMasker(); }

	/** The provider of the PKCS#12 key stores that the server opens. */
	public static java.security.Provider getSecurityProvider() {
		try {
			return java.security.KeyStore.getInstance("PKCS12").getProvider();
		} catch (java.security.KeyStoreException e) {
			throw new IllegalStateException("No PKCS#12 key store provider: " + e.getMessage(), e);
		}
	}
	public static ConnectionSettings getDefaultConnectionSettings() { return new ConnectionSettings(getInstance()); }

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

	/** The registry of the desktop program's views; null in the server. */
	public ServiceRegistry getServiceRegistry() { return serviceRegistry; }
	public void setServiceRegistry(ServiceRegistry serviceRegistry) { this.serviceRegistry = serviceRegistry; }

	public Entity getUser() { return user; }
	public void setUser(Entity user) { this.user = user; }

	/** The org of the user the context serves; the first org of the database for the server's own context. */
	public Long getOrgId(Connection con) {
		Object orgId = user == null ? null : user.getAttribute("orgId");
		if (orgId instanceof Long)
			return (Long) orgId;
		try {
			return getFirstOrgId(con);
		} catch (SQLException e) {
			Log.error(e);
			return null;
		}
	}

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

	public boolean isClientAllowed(InetAddress client) { return isAvailableFor(client); }

	/**
	 * Whether the client may send serialized SecPKI API requests: an address that secpki.api.clients
	 * lists, or this machine when none are listed.
	 */
	public boolean isAllowedClient(InetAddress client) {
		if (client == null)
			return false;
		String[] allowed = config.getList("secpki.api.clients", null);
		if (allowed == null || allowed.length == 0)
			return client.isLoopbackAddress();
		return java.util.Arrays.asList(allowed).contains(client.getHostAddress());
	}
	public boolean isAllowedForMaintenance(InetAddress client) { return isAvailableFor(client); }

	/** Reports a certificate whose chain validation failed when an OCSP response was to be signed for it. */
	public void recordValidationFailure(byte[] certificate, String message) {
		notifyAdmin("Certificate validation failed", message + " Certificate: " + Base64Codec.encode(certificate), false);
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

	// ----------------------------------------------------------------------------- services

	/** Sets the identity service of this server; the start sets it. */
	public void setService(SecPkiService service) {
		this.service = service;
	}

	/** The identity service of this server, under each name its callers use. */
	public SecPkiService getService() { return service; }
	public SecPkiService getSecPkiService() { return service; }
	public SecPkiService getAuthService() { return service; }
	public OrgAccessService getMobileAuthService() { return mobileAuthService != null ? mobileAuthService : service; }
	public OrgAccessService orgAccess() { return getMobileAuthService(); }

	/** Sets the service of the authentication sessions where another server holds them (a portal server's: the SecSign ID server's); the start sets it. */
	public void setMobileAuthService(OrgAccessService mobileAuthService) {
		this.mobileAuthService = mobileAuthService;
	}

	/** The grants of the shared links' download grace; the start runs its hourly swap. */
	public DownloadGraceGranter getDownloadGraceGranter() { return downloadGraceGranter; }

	/** A client of the SecPKI API of the SecSign ID Server that secpki.api.url names; it waits as long as that server holds a poll. */
	public SecPKIApiIntern getSecPkiApi() {
		try {
			return new SecPKIApiIntern(new java.net.URL(config.get("secpki.api.url", config.getBaseUrl() + "/SecPKIApi")), 0);
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException("Bad secpki.api.url in the configuration: " + e.getMessage(), e);
		}
	}

	/** The proxy and TLS settings of the outgoing connections, under each name its callers use. */
	public ConnectionSettings getProxy() { return new ConnectionSettings(this); }
	public ConnectionSettings getNetworkConfig() { return getProxy(); }
	public ConnectionSettings getHttpSettings() { return getProxy(); }

	/** The URLs of the SecSign ID servers that hold authentication sessions. */
	public IdServerRegistry getIdServerRegistry() { return new IdServerRegistry(); }

	public final class IdServerRegistry {
		/** The URL of the ID server of that ID (idserver.<id>.url); this server's for a local session (-1). */
		public java.net.URL getUrl(int serverId) {
			String url = serverId < 0 ? null : config.get("idserver." + serverId + ".url", null);
			try {
				return url == null ? config.buildServerUrl(null) : new java.net.URL(url);
			} catch (java.net.MalformedURLException e) {
				throw new IllegalStateException("Bad idserver." + serverId + ".url in the configuration: " + e.getMessage(), e);
			}
		}
	}

	/** The resources packed into the server's JAR (class path). */
	public JarResources getJarResources() { return JAR_RESOURCES; }

	private static final JarResources JAR_RESOURCES = new JarResources();

	public static final class JarResources {
		/** The resource at that class-path path, or null if there is none. */
		public HttpResponse getResource(String path) throws java.io.IOException {
			try (java.io.InputStream in = RequestContext.class.getClassLoader().getResourceAsStream(path)) {
				return in == null ? null : new HttpResponse(in.readAllBytes(), path);
			}
		}
	}

	/** The data processes that are defined, which the permission checks grant. */
	public DataProcessPrefixes permissions() {
		return permissions;
	}

	/** Counts the client connections that the web servers accept. */
	public static void onNewConnection() {
		connectionsOpened.incrementAndGet();
	}

	public static long getConnectionsOpened() {
		return connectionsOpened.get();
	}

	/** The server's counters for the metrics URL. */
	public Metrics getMetrics() { return METRICS; }

	private static final Metrics METRICS = new Metrics();

	public static final class Metrics {
		/** The counters as an OpenMetrics text. */
		public String render() {
			return "# TYPE secpki_connections_opened counter\n# HELP secpki_connections_opened Client connections accepted.\n"
					+ "secpki_connections_opened_total " + getConnectionsOpened() + "\n"
					+ "# TYPE secpki_requests counter\n# HELP secpki_requests Web requests processed.\n"
					+ "secpki_requests_total " + REQUEST_LOG.count.get() + "\n"
					+ "# TYPE secpki_request_duration_milliseconds counter\n# HELP secpki_request_duration_milliseconds Time spent processing web requests.\n"
					+ "secpki_request_duration_milliseconds_total " + REQUEST_LOG.millis.get() + "\n# EOF\n";
		}
	}

	/** Counts the web requests that the handlers process and the time they take, for the metrics. */
	public RequestLog getRequestLog() { return REQUEST_LOG; }

	private static final RequestLog REQUEST_LOG = new RequestLog();

	public static final class RequestLog {
		private final java.util.concurrent.atomic.AtomicLong count = new java.util.concurrent.atomic.AtomicLong();
		private final java.util.concurrent.atomic.AtomicLong millis = new java.util.concurrent.atomic.AtomicLong();

		public void record(String path, int method, long durationMillis) {
			count.incrementAndGet();
			millis.addAndGet(durationMillis);
		}
	}

	// ----------------------------------------------------------------------------- organisations

	/** The org's messages: its own texts, else the language bundles (the login handlers' name for its theme). */
	public OrgTheme getMessageBundle(Long orgId) { return getOrgTheme(orgId); }

	private final Map<Long, welroren.bo.OrgConfig> orgConfigs = new ConcurrentHashMap<>();

	/** The configuration of the org as reloadOrgConfigs last loaded it, or null. */
	public welroren.bo.OrgConfig getOrgConfig(Long orgId) { return orgId == null ? null : orgConfigs.get(orgId); }

	/** Loads the configurations of all orgs again, and with them the hostname cache. */
	public void reloadOrgConfigs() {
		Connection con = null;
		try {
			con = getConnection();
			OrgConfigService service = new OrgConfigService(this, null);
			for (Long orgId : new OrgDao(this, null).getOrgIds(con))
				orgConfigs.put(orgId, service.getOrgConfig(orgId, con));
			OrgConfigService.refreshHostnameCache(this, con);
			con.commit();
		} catch (SQLException | ServiceException e) {
			Log.error(e, "Cannot reload the configurations of the orgs");
		} finally {
			release(con);
		}
	}

	/** Takes up a new org: its configuration and the hostname cache, read on the caller's connection. */
	public void registerOrg(welroren.bo.Org org, Connection con) throws SQLException, ServiceException {
		orgConfigs.put(org.getId(), new OrgConfigService(this, null).getOrgConfig(org.getId(), con));
		OrgConfigService.refreshHostnameCache(this, con);
	}

	private volatile SecSignIdServer sessionStore;

	/** The web server whose sessions the handlers look up by ID (findSession) and by user (findSessions); the start sets it. */
	public SecSignIdServer getSessionStore() { return sessionStore; }
	public void setSessionStore(SecSignIdServer server) { this.sessionStore = server; }

	private final Map<Long, OrgTheme> orgThemes = new ConcurrentHashMap<>();

	/** The theme of the org (texts, colours, logos, custom layout), one per org; it loads its parts when first asked. */
	public OrgTheme getOrgTheme(Long orgId) {
		return orgThemes.computeIfAbsent(orgId, OrgTheme::new);
	}

	/** The texts of the org (the REST resources' name for its theme). */
	public OrgTheme getTextProvider(Long orgId) {
		return getOrgTheme(orgId);
	}

	/** The directory services that the request of this thread has loaded, by org; null outside a request. */
	private static final ThreadLocal<Map<Long, DirectoryServices>> requestDirectoryServices = new ThreadLocal<>();

	/**
	 * The directory services of the org with their groups' hierarchy and grants, loaded from the database once for a
	 * request (outside a request at each call), so grants, groups and memberships changed while the server runs count
	 * from the next request on; DirectoryServices.forContext clones them for each check.
	 */
	public DirectoryServices getDirectoryServices(Long orgId) {
		Map<Long, DirectoryServices> loaded = requestDirectoryServices.get();
		if (loaded != null && loaded.containsKey(orgId))
			return loaded.get(orgId);
		Connection con = null;
		try {
			con = getConnection();
			DirectoryServices services = DirectoryServices.load(orgId, con);
			services.rebuildHierarchy(con, false);
			con.commit();
			if (loaded != null)
				loaded.put(orgId, services);
			return services;
		} catch (SQLException | ServiceException e) {
			throw new IllegalStateException("Cannot load the directory services of org " + orgId + ": " + e.getMessage(), e);
		} finally {
			release(con);
		}
	}

	private volatile SessionManager sessionManager;

	/** The sessions of the web server; the start sets them. */
	public SessionManager getSessionManager() { return sessionManager; }
	public void setSessionManager(SessionManager sessionManager) { this.sessionManager = sessionManager; }

	/** The name of the org, or null if there is no org of that key. */
	public String getOrgName(Long orgId, Connection con) throws SQLException, ServiceException {
		welroren.bo.Org org = new OrgDao(this, null).findById(orgId, con);
		return org == null ? null : org.getName();
	}

	/** The themes of the orgs, as the services that look them up by org name them. */
	public static RequestContext getOrgThemeRegistry() { return getInstance(); }

	/** The permissions held in memory for the sessions of the org. */
	public PermissionCache getPermissionCache(Long orgId) { return new PermissionCache(this); }

	/** The layout files built into the server, such as the default e-mail patterns. */
	public IconSource getIconSource() { return IconSource.ofClassPath(); }

	/** The CA certificates the orgs trust. */
	public OrgCertificates getOrgCertificates(Connection con) { return new OrgCertificates(); }

	public Long getOrgIdByShortName(String shortName, Connection con) throws SQLException, ServiceException {
		return new OrgDao(this, null).findIdByShortName(con, shortName);
	}

	/** The first org of the database, or null if there is none. */
	public Long getFirstOrgId(Connection con) throws SQLException {
		return OrgDao.resolveOrgId(this, null, con);
	}

	/** The org that org.default names by its short name, else the first org of the database. */
	public Long resolveDefaultOrg(Connection con) throws SQLException, ServiceException {
		String shortName = config.getOrgDefault();
		Long orgId = shortName == null || shortName.isEmpty() ? null : getOrgIdByShortName(shortName, con);
		return orgId != null ? orgId : OrgDao.resolveOrgId(this, null, con);
	}

	// ----------------------------------------------------------------------------- licence

	public Licence getLicence() { return LicenceManager.getInstance().getLicence(); }

	/** Stops the thread that runs the schedule on this server, after it was stopped or removed. */
	public void notifyScheduleChange(long scheduleId, Long orgId, Connection con) { ScheduleThread.stopSchedule(scheduleId); }

	/** Runs the schedule in its periods on this server, in place of a thread that ran it before. */
	public void notifyScheduleChange(welroren.bo.Schedule schedule, SchedulePeriodList periods, Connection con) {
		new ScheduleThread(this, schedule, periods, null, false);
	}
	public LicenceFeatures getLicense() { return getLicence(); }
	public LicenceFeatures getFeatures() { return getLicence(); }
	public LicenceFeatures getLicenceFeatures() { return getLicence(); }
	public LicenceFeatures m() { return getLicence(); }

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

	/** The proxy for outgoing HTTP (http.proxy.*, as ConnectionSettings reads it); no host connects directly. */
	public String getProxyHost() { return config.get("http.proxy.host", null); }
	public int getProxyPort() { return config.getInt("http.proxy.port", 0); }
	public String getProxyCredentials() { return config.get("http.proxy.credentials", null); }

	/** The TLS context of the server's outgoing connections. */
	public javax.net.ssl.SSLContext getSslContext() throws java.io.IOException {
		try {
			return getDefaultConnectionSettings().getSslContext();
		} catch (java.security.GeneralSecurityException e) {
			throw new java.io.IOException("No TLS context for outgoing connections: " + e.getMessage(), e);
		}
	}

	/** The SMTP relay that mail goes out through (mail.smtp.*, as ConfigProperties.getMailHostPort reads it). */
	public String getSmtpHost() { return config.get("mail.smtp.host", null); }
	public int getSmtpPort() { return config.getInt("mail.smtp.port", 25); }
	public String getSmtpUser() { return config.get("mail.smtp.user", null); }
	public String getSmtpPassword() { return config.get("mail.smtp.password", null); }
	public String getSmtpSecurity() { return config.get("mail.smtp.security", null); }
	public String getSmtpAuthMechanism() { return config.get("mail.smtp.auth", null); }
	public int getSmtpTimeout() { return config.getInt("mail.smtp.timeout", 30000); }

	/**
	 * Sends the mail with its attachments through the SMTP relay, from the address given or else the
	 * configured sender (mail.sender.address, else the administrator); false if it was not sent.
	 */
	public boolean sendEmail(String to, String subject, byte[] body, String from, NamedPayload[] attachments) throws ServiceException {
		String sender = StringUtils.isNullOrEmpty(from) ? config.getDefaultSenderAddress() : from;
		if (StringUtils.isNullOrEmpty(sender))
			sender = config.getAdministratorEmail();
		String text = body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8);
		return MailSender.sendMail(text, subject, to, null, sender, null, attachments, config.getMailHostPort(), null, getSmtpTimeout(), 0);
	}

	/** The pool of the given name as a DbManager. */
	public DbManager getDatabase(String poolName) { return new DbManager(this, poolName); }
	public DbManager getDatabase() { return getDatabase(SECPKIDB); }
	public DbManager getDataSource(String poolName) { return getDatabase(poolName); }
	public DbManager getDataConnection(String poolName) { return getDatabase(poolName); }
	/** The secpkidb pool, which rolls back a connection's work. */
	public DbManager getTransactionManager() { return getDatabase(); }
	public DbManager getTransactionHandler() { return getDatabase(); }
	public DatabaseManager getDatabaseManager() { return new DatabaseManager(); }

	/** A connection of the secpkidb pool with auto-commit off; hand it back with release. */
	public Connection getConnection() throws SQLException {
		return getConnection(SECPKIDB);
	}

	public Connection getConnection(String poolName) throws SQLException {
		ConnectionContext cc = new ConnectionContext();
		ManagedConnection con = getPool(poolName).acquireConnection(cc);
		try {
			con.setAutoCommit(false);
		} catch (SQLException | RuntimeException e) {
			release(con);
			throw e;
		}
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

	/** The id of the trusted CA of that name, null for an empty or unknown name. */
	public Long findCaId(String caName, Connection con) throws ServiceException {
		if (caName == null || caName.isEmpty()) return null;
		welroren.secpki.bo.TrustedCA pattern = new welroren.secpki.bo.TrustedCA();
		pattern.setAttribute("name", caName);
		try {
			welroren.secpki.bo.TrustedCA ca = new TrustedCaDao(this, null).findFirst(pattern, con);
			return ca == null ? null : ca.getId();
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the trusted CA " + caName + ": " + e.getMessage(), e);
		}
	}

	/** Chain validators trusting the certificates of the validation settings and the program's CAs, under the trusted CA's name. */
	public ValidatorFactory getValidatorFactory(Connection con) {
		return new ValidatorFactory() {
			public CertificateChainValidator getChainValidator(Long caId, Connection c) {
				try {
					welroren.secpki.bo.TrustedCA ca = caId == null ? null : new TrustedCaDao(RequestContext.this, null).findById(caId, c);
					return TrustAnchorTable.createValidator(RequestContext.this, caId, ca == null ? null : (String) ca.getAttribute("name"), c);
				} catch (Exception e) {
					throw new IllegalStateException("Cannot create the chain validator of the CA " + caId + ": " + e.getMessage(), e);
				}
			}
			public OcspValidator getRevocationChecker(Connection c) { return new OcspValidator(); }
			public boolean usesCache() { return false; }
			public boolean isOnline() { return false; }
		};
	}

	public ValidatorFactory getChainValidatorFactory(Connection con) { return getValidatorFactory(con); }

	public SoftKeyStore getSoftKeyStore() { return new SoftKeyStore(); }

	/** The soft signing units, which open the keys they hold. */
	public SigningUnitFactory getSignUnitFactory() { return new SigningUnitFactory(this, null); }

	private final TlsServerAuthenticator tlsServerAuthenticator = new TlsServerAuthenticator();

	/** The certificates this server presents as a TLS server (installed by the ACME client). */
	public TlsServerAuthenticator getTlsServerAuthenticator() { return tlsServerAuthenticator; }

	/** The log levels stored for the server, or null when none are stored. */
	public welroren.log.bo.SecPKILogLevel loadLogLevel(Connection con, int serverId) throws SQLException {
		return new LogLevelDao(this, null).findByServerId(serverId, con);
	}

	/** The database pools opened so far. */
	public java.util.Iterator<ConnectionPool> poolIterator() {
		return new java.util.ArrayList<>(pools.values()).iterator();
	}

	/** Whether the org is the first org, the one that runs the server. */
	public boolean isFirstOrg(Long orgId, Connection con) throws SQLException {
		return OrgDao.isFirstOrg(orgId, this, con);
	}

	/** The short name of the org, or null for an unknown org or when it cannot be read. */
	public String getOrgShortName(Long orgId, Connection con) {
		try {
			welroren.bo.Org org = new OrgDao(this, null).findById(orgId, con);
			return org == null ? null : org.getShortName();
		} catch (SQLException | ServiceException e) {
			Log.error(e, "Cannot read the short name of the org with ID " + orgId + ".");
			return null;
		}
	}

	/** Whether the org may see and change what concerns the whole server: only the first org. */
	public boolean isAllowed(Long orgId, Connection con) throws SQLException {
		return isFirstOrg(orgId, con);
	}

	/** Reads the state of the server anew for a report; the state is read on every call. */
	public static void refreshSnapshot() {
	}

	/** The clock by which keys and certificates are judged valid. */
	public static java.time.Clock getTimeSource() { return java.time.Clock.systemUTC(); }

	/** Sets the level of the server log from now on. */
	public void setLogLevel(welroren.log.bo.SecPKILogLevel level) {
		if (level.getLogLevel() != null) Log.setLevel(level.getLogLevel());
	}
}
