/*
 * Loads a properties file, or the classpath resource when no path is given, and answers typed
 * lookups with defaults. Every lookup goes through get, which trims values and treats a blank one
 * as missing, so getInt, getBoolean, getList and all named getters share that rule. Database
 * getters resolve their key through poolKey before reading it. The URL and host getters build on
 * getBaseUrl and the per-organisation base URLs. Values written with set are seen by every later
 * read, because all of them use the same Properties.
 */
package seltato;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import welroren.http.TCPHostPort;
import welroren.mail.SmtpHostPort;

/**
 * The server's configuration: one properties file whose path the start passes in. Each getter reads
 * one key and falls back to the default that the shipped file secsignid.properties also names.
 * Keys of the database pools carry the pool name (db.secpkidb.url, db.portaldb.url ...); a pool
 * without its own keys uses those of secpkidb.
 */
public class ConfigProperties implements SessionSettings {

	/** The default configuration that ships as a resource. */
	public static final String DEFAULT_RESOURCE = "secsignid.properties";

	/**
	 * Kept as passed in and shared: set writes into it, and the caller's reference sees the same
	 * changes.
	 */
	private final Properties properties;

	public ConfigProperties(Properties properties) {
		this.properties = properties;
	}

	/** Reads the file at path, or the shipped default configuration when path is null. */
	public static ConfigProperties load(String path) throws IOException {
		Properties p = new Properties();
		// The try-with-resources closes whichever stream was opened; with a null stream Java skips
		// the close, so the null check below can still run.
		try (InputStream in = path != null ? new FileInputStream(path)
				: ConfigProperties.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)) {
			// A missing file makes FileInputStream throw FileNotFoundException, so only the
			// classpath branch can reach this null check.
			if (in == null)
				throw new IOException("Configuration resource " + DEFAULT_RESOURCE + " not found");
			// Reading through a UTF-8 reader lets values hold non-Latin-1 text; Properties.load on
			// a raw stream would decode as ISO-8859-1.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return new ConfigProperties(p);
	}

	/**
	 * Rule for every getter: a missing key or one whose value is only whitespace returns
	 * defaultValue, and any other value comes back trimmed, so "  8443 " gives "8443".
	 */
	public String get(String key, String defaultValue) {
		String v = properties.getProperty(key);
		return v == null || v.trim().isEmpty() ? defaultValue : v.trim();
	}

	/**
	 * A blank value gives the default, but non-numeric text throws NumberFormatException to the
	 * caller.
	 */
	public int getInt(String key, int defaultValue) {
		String v = get(key, null);
		return v == null ? defaultValue : Integer.parseInt(v);
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so a set value such as "yes" or
	 * "1" gives false, not the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String v = get(key, null);
		return v == null ? defaultValue : Boolean.parseBoolean(v);
	}

	/**
	 * The default goes through the same split, and a value that is present replaces it entirely.
	 * Commas with any surrounding whitespace separate entries: "TLSv1.2 , TLSv1.3" gives
	 * ["TLSv1.2", "TLSv1.3"]. A leading comma leaves an empty first entry, and trailing empty
	 * entries are dropped by String.split.
	 */
	public String[] getList(String key, String defaultValue) {
		String v = get(key, defaultValue);
		return v == null ? null : v.split("\\s*,\\s*");
	}

	/**
	 * Stored untrimmed; get trims on read. A null key or value makes Properties throw
	 * NullPointerException.
	 */
	public void set(String key, String value) {
		properties.setProperty(key, value);
	}

	// ----------------------------------------------------------------------------- database pools

	private String poolKey(String poolName, String name) {
		// Resolved separately for each name, so a pool can take its url from its own keys and its
		// password from secpkidb.
		String key = "db." + poolName + "." + name;
		// containsKey counts a key that is present but blank, so such a key is used and get then
		// returns the getter's default, not the secpkidb value. For example, "portaldb" and "user"
		// resolve to db.portaldb.user when it exists, else to db.secpkidb.user.
		return properties.containsKey(key) ? key : "db.secpkidb." + name;
	}

	/**
	 * Null when neither the pool's key nor the secpkidb key has a value; the same holds for user
	 * and password below.
	 */
	public String getDbUrl(String poolName) { return get(poolKey(poolName, "url"), null); }
	public String getDbUser(String poolName) { return get(poolKey(poolName, "user"), null); }
	public String getDbPassword(String poolName) { return get(poolKey(poolName, "password"), null); }
	/**
	 * Defaults to 30 connections per pool.
	 */
	public int getDbMaxConnections(String poolName) { return getInt(poolKey(poolName, "maxconnections"), 30); }
	/**
	 * With no type configured in either key, the pool is treated as postgresql.
	 */
	public String getDbType(String poolName) { return get(poolKey(poolName, "type"), "postgresql"); }
	public String getDbVersion(String poolName) { return get(poolKey(poolName, "version"), ""); }
	public String getTraceUser(String poolName) { return get(poolKey(poolName, "trace.user"), ""); }
	public String getTracePassword(String poolName) { return get(poolKey(poolName, "trace.password"), ""); }

	// ----------------------------------------------------------------------------- indexed keys

	public static String tlsCertPropertyName(int index, int i) { return "tls.cert." + index + "." + i; }
	/**
	 * The same key that getDefaultSignCondition reads.
	 */
	public static String getSignConditionPropertyName() { return "mail.sign.condition"; }

	/**
	 * Two indexes address one value; with index 1 and i 2 the key is tls.cert.1.2.
	 */
	public String getTlsCertValue(int index, int i) { return get(tlsCertPropertyName(index, i), null); }
	public String getTlsCertFile(int index) { return get("tls.cert.file." + index, null); }
	public String getTlsKeyFile(int index) { return get("tls.key.file." + index, null); }
	public String getCaFilename(int index) { return get("app.ca.file." + index, null); }

	/** The logo of the signature annotation; a negative index reads the default logo. */
	public String getSignatureLogoFile(int index) {
		return get(index < 0 ? "signature.logo.file" : "signature.logo.file." + index, null);
	}

	public Set<Long> getBlockedMessageIds() {
		// A LinkedHashSet keeps the configured order and drops repeats, so "5, 7,5" gives {5, 7}.
		Set<Long> ids = new LinkedHashSet<>();
		String[] list = getList("app.blocked.messages", null);
		// Without the key the set is empty, never null.
		if (list != null)
			for (String s : list)
				if (!s.isEmpty())
					ids.add(Long.valueOf(s));
		return ids;
	}

	// ----------------------------------------------------------------------------- hosts and URLs

	/** The base URL of the organisation, or of the server when it has none of its own. */
	public URL buildServerUrl(Long orgId) throws MalformedURLException {
		// A null orgId, or an organisation without its own org.<id>.baseurl, falls back to
		// server.baseurl.
		String url = orgId == null ? null : get("org." + orgId + ".baseurl", null);
		return new URL(url != null ? url : getBaseUrl());
	}

	public URL getMobileApiUrl(Long orgId) throws MalformedURLException {
		return new URL(buildServerUrl(orgId), "/SecSignAppApi");
	}

	public TCPHostPort getHostPort(Long orgId) {
		URL url;
		try {
			url = buildServerUrl(orgId);
		} catch (MalformedURLException e) {
			// Turns the checked exception into an unchecked one, so callers need not declare it,
			// but a bad base URL fails at the first call.
			throw new IllegalStateException("Bad base URL in the configuration: " + e.getMessage(), e);
		}
		// A URL without an explicit port reports -1, so the scheme's default is used instead: 443
		// for https and 80 for http.
		return new TCPHostPort(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
	}

	public TCPHostPort getMobileHostPort(Long orgId) throws MalformedURLException {
		// A configured mobile.host takes precedence over the base URL; its port is read from
		// mobile.port, which defaults to 443 and not to the base URL's port.
		String host = get("mobile.host", null);
		return host == null ? getHostPort(orgId) : new TCPHostPort(host, getInt("mobile.port", 443));
	}

	public SmtpHostPort getMailHostPort() {
		String host = get("mail.smtp.host", null);
		// Null tells callers that no SMTP server is configured; they must check for it before use.
		if (host == null)
			return null;
		// Only host and port are required; user, password, security and auth stay null when unset,
		// the port defaults to 25 and the timeout to 30000.
		return new SmtpHostPort(host, getInt("mail.smtp.port", 25), get("mail.smtp.user", null),
				get("mail.smtp.password", null), get("mail.smtp.security", null), get("mail.smtp.auth", null),
				getInt("mail.smtp.timeout", 30000));
	}

	// ----------------------------------------------------------------------------- single keys

	public String getAcmeAcceptedTermsOfServiceUrl() { return get("acme.termsofservice.url", null); }
	public String getAcmeDataDirectory() { return get("acme.datadir", null); }
	public String[] getAcmeHostNames() { return getList("acme.hostnames", null); }
	public String getAcmeKeyPassword() { return get("acme.key.password", null); }
	public int getAcmeRenewalDays() { return getInt("acme.renewal.days", 30); }
	public String getAdministratorEmail() { return get("admin.email", null); }
	public String getAppAuthPassword() { return get("forwarder.app.password", null); }
	public String getAppAuthPin() { return get("forwarder.app.pin", null); }
	public String getAppAuthUser() { return get("forwarder.app.user", null); }
	public String getAppScheme() { return get("app.scheme", "secsignid"); }
	public String getApsCertificate() { return get("aps.certificate", null); }
	public String getApsKey() { return get("aps.key", null); }
	public String getApsIosAddress() { return get("aps.ios.address", null); }
	public String getApsIosCertificateFile() { return get("aps.ios.certificate.file", null); }
	public String getApsIosCertificatePassword() { return get("aps.ios.certificate.password", null); }
	public String getApsMacAddress() { return get("aps.mac.address", null); }
	public String getApsMacCertificateFile() { return get("aps.mac.certificate.file", null); }
	public String getApsMacCertificatePassword() { return get("aps.mac.certificate.password", null); }
	public String getAppId() { return get("secpki.app.id", null); }
	public String getAppPassword() { return get("secpki.app.password", null); }
	public String getAppPin() { return get("secpki.app.pin", null); }
	public String getBaseUrl() { return get("server.baseurl", null); }
	public String getBindAddress() { return get("server.bindaddress", null); }
	/**
	 * Default 60; permission.cache.seconds below keeps its own value with the same default.
	 */
	public int getCacheSeconds() { return getInt("cache.seconds", 60); }
	public int getCertValidityMonths() { return getInt("app.cert.validity.months", 24); }
	public String getCertificateFilename() { return get("app.cert.file", null); }
	public String getClientPassword() { return get("oauth.client.password", null); }
	public String getClientUsername() { return get("oauth.client.username", null); }
	public String getCustomLayoutName() { return get("layout.custom.name", null); }
	public String getDebugDirectory() { return get("debug.dir", null); }
	public String getDefaultSenderAddress() { return get("mail.sender.address", null); }
	/**
	 * Three separate keys hold session timeouts: session.timeout.seconds here,
	 * session.default.timeout and session.timeout; changing one leaves the others at their own
	 * values.
	 */
	public int getDefaultSessionTimeoutSeconds() { return getInt("session.timeout.seconds", 900); }
	public String getDefaultSignCondition() { return get("mail.sign.condition", null); }
	public int getDefaultTimeout() { return getInt("session.default.timeout", 900); }
	@Override
	public Long getAuthSessionTimeout() { return (long) getDefaultTimeout(); }
	public String getFileNameHeader() { return get("mail.filename.header", null); }
	/** Base address of Firebase Cloud Messaging, to which the push queue sends /v1/projects/&lt;id&gt;/messages:send. */
	public String getFirebaseMessagingUrl() { return get("firebase.messaging.url", "https://fcm.googleapis.com"); }
	/** The i-th diversion of the SMTP gateway: mail to the address mail.diversion.i.from goes to mail.diversion.i.to. */
	public String getDiversionFrom(int i) { return get("mail.diversion." + i + ".from", null); }
	public String getDiversionTo(int i) { return get("mail.diversion." + i + ".to", null); }
	public int getInstallationState() { return getInt("installation.state", 0); }
	public String getLanguage() { return get("language", "en"); }
	public String getLogFilename() { return get("log.file", null); }
	public String getLogoFilePath() { return get("logo.file", null); }
	public int getMaxConnections() { return getInt("server.maxconnections", 200); }
	public int getMaxIdleSeconds() { return getInt("session.maxidle.seconds", 900); }
	public int getMaxLifetimeSeconds() { return getInt("session.maxlifetime.seconds", 28800); }
	public String getMetricsPassword() { return get("metrics.http.password", null); }
	public String getMetricsUsername() { return get("metrics.http.username", null); }
	public String getOcspCaName() { return get("ocsp.ca.name", null); }
	public String getOnboardingScheme() { return get("onboarding.scheme", "secsignid"); }
	public String getOrgDefault() { return get("org.default", null); }
	public String getOversigTimeStampServerUrl() { return get("timestamp.server.url", null); }
	public int getPasswordResetTimeout() { return getInt("passwordreset.timeout.seconds", 900); }
	public int getPermissionCacheSeconds() { return getInt("permission.cache.seconds", 60); }
	public String getPinSecret() { return get("pin.secret", "CHANGE_ME"); }
	public int getPort() { return getInt("server.port", 8443); }
	public String getPrivateKeyFilename() { return get("app.key.file", null); }
	public String getPrivateKeyPassword() { return get("app.key.password", null); }
	public String getQualifiedSignature() { return get("signature.qualified.codes", null); }
	public int getQueueFilter() { return getInt("forwarder.queue.filter", 0); }
	public int getReadHeaderTimeout() { return getInt("server.readheader.timeout", 30000); }
	public String getRegion() { return get("region", null); }
	public int getRetentionDays() { return getInt("forwarder.retention.days", 7); }
	public int getRunIntervalMillis() { return getInt("forwarder.interval.millis", 60000); }
	public String getServiceName() { return get("service.name", "SecSign ID"); }
	public String getSignatureApiCertFile() { return get("signatureapi.cert.file", null); }
	public String getSignatureApiKeyFile() { return get("signatureapi.key.file", null); }
	public String getSignatureApiKeyPassword() { return get("signatureapi.key.password", null); }
	/**
	 * The default lists two extensions; a configured value replaces both rather than adding to
	 * them.
	 */
	public String[] getSignatureFileExtensions() { return getList("mail.signature.extensions", ".p7s,.pkcs7"); }
	public int getSocketTimeout() { return getInt("server.socket.timeout", 60000); }
	public String getSubmissionServerName() { return get("mail.submission.server", null); }
	public int getTicketTimeoutSeconds() { return getInt("ticket.timeout.seconds", 86400); }
	/**
	 * Unlike the other timeouts, returned as text, so callers parse it themselves.
	 */
	public String getTimeout() { return get("session.timeout", "900"); }
	public String getTlsClientCert() { return get("tls.client.cert", null); }
	public String getTlsClientCertPassword() { return get("tls.client.cert.password", null); }
	/**
	 * The upper bound of the minor TLS version, default 3; getTlsMinVersionMinor gives the lower
	 * bound, default 2.
	 */
	public int getTlsMaxVersionMinor() { return getInt("tls.maxversion.minor", 3); }
	public int getTlsMinVersionMinor() { return getInt("tls.minversion.minor", 2); }
	/**
	 * Configured as a comma list, split by getList.
	 */
	public String[] getTlsProtocols() { return getList("tls.protocols", "TLSv1.2,TLSv1.3"); }
	public String getTokenEndpointUrl() { return get("oauth.token.url", null); }
	public String getTransferredFilesContentDir() { return get("secsignidportal.transferredfiles.contentdir", null); }
	public String getUserInfoEndpointUrl() { return get("oauth.userinfo.url", null); }
	public boolean isAccessPassEnabled() { return getBoolean("accesspass.enabled", false); }
	public boolean isAcmeStaging() { return getBoolean("acme.staging", false); }
	public boolean isConnectionTrackingEnabled() { return getBoolean("db.connection.tracking", false); }
	/**
	 * One of the flags that default to true, as do OCSP signing, OIDC, SAML and the JDK URL
	 * connection; they stay on unless the key says otherwise.
	 */
	public boolean isCrlDownloadEnabled() { return getBoolean("crl.download.enabled", true); }
	public boolean isDumpFailedMail() { return getBoolean("mail.dump.failed", false); }
	public boolean isDumpIncomingMail() { return getBoolean("mail.dump.incoming", false); }
	public boolean isDumpUnsignedMail() { return getBoolean("mail.dump.unsigned", false); }
	/** Whether this server runs the schedules of the server process: not if schedule.disabled lists it. */
	public boolean isEnabledFor(String serverProcess) { return !java.util.Arrays.asList(getList("schedule.disabled", "")).contains(serverProcess); }
	public boolean isEidRequired() { return getBoolean("eid.required", false); }
	public boolean isEnabled() { return getBoolean("remotesignature.enabled", false); }
	public boolean isFormEditorEnabled() { return getBoolean("formeditor.enabled", false); }
	public boolean isFormPlusEnabled() { return getBoolean("formplus.enabled", false); }
	public boolean isForwardedForAllowed() { return getBoolean("server.forwardedfor.allowed", false); }
	public boolean isIncludeOrgCaList() { return getBoolean("app.include.org.calist", false); }
	/**
	 * Admin switches for smartcards and soft keys are separate keys, and both are off by default.
	 */
	public boolean isSmartcardAdmin() { return getBoolean("smartcard.admin.enabled", false); }
	public boolean isSoftKeyAdmin() { return getBoolean("softkey.admin.enabled", false); }
	public boolean isInstallClientEnabled() { return getBoolean("installclient.enabled", false); }
	public boolean isLdapEnabled() { return getBoolean("ldap.enabled", false); }
	public boolean isLogFileActive() { return getBoolean("log.file.active", false); }
	public boolean isMailInboxEnabled() { return getBoolean("mail.inbox.enabled", false); }
	public boolean isOcspSigningEnabled() { return getBoolean("ocsp.signing.enabled", true); }
	public boolean isOidcEnabled() { return getBoolean("oidc.enabled", true); }
	public boolean isPdfSignatureDefault() { return getBoolean("mail.pdfsignature.default", false); }
	public boolean isPubSigVerificationEnabled() { return getBoolean("publicsignatureverification.enabled", false); }
	public boolean isSamlEnabled() { return getBoolean("saml.enabled", true); }
	public boolean isSecSignIdAuthSwitchedOff() { return getBoolean("secsignidauth.off", false); }
	public boolean isSecSignerEnabled() { return getBoolean("secsigner.enabled", false); }
	public boolean isSignaturePortalActive() { return getBoolean("signatureportal.active", false); }
	public boolean isSoapDebugEnabled() { return getBoolean("soap.debug", false); }
	public boolean isStoreVerifiedSignatures() { return getBoolean("mail.store.verified", false); }
	public boolean isUpdatePortalProfile() { return getBoolean("app.update.portal.profile", false); }
	/**
	 * Defaults to true, so the JDK's URL connection is used unless the key is set to false.
	 */
	public boolean isUseJdkUrlConnection() { return getBoolean("http.use.jdk", true); }
	public boolean isUsePortalProfile() { return getBoolean("app.use.portal.profile", false); }
	public boolean isUserContingentEnabled() { return getBoolean("usercontingent.enabled", false); }
	/**
	 * A separate key from server.forwardedfor.allowed read by isForwardedForAllowed; each must be
	 * set on its own.
	 */
	public boolean trustsForwardedFor() { return getBoolean("server.forwardedfor.trusted", false); }
}
