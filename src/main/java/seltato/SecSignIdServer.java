package seltato;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ReqGetSecSignIDSessionCommand;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

/**
 * The web server for handling SecSign ID connections.
 */
public class SecSignIdServer extends WebServer
{
	/**
	 * Our session map to enable access to the sessions by their id.
	 */
	private SessionManager sessionStore;
	
	/**
	 * The session monitor thread.
	 */
	private SessionMonitor monitorThread;

	/**
	 * Only started when long polling is used; otherwise it stays null.
	 */
	private SessionCommandPoller pollThread;

	/**
	 * The networks of the SecSign ID Server that are allowed to poll this
	 * server.
	 */
	private LinkedList<IpRangeMatcher> allowedNetworks;

	public SecSignIdServer(final boolean secure) throws ServiceException
	{
		super(secure);
		this.sessionStore = new SessionManager();
		this.allowedNetworks = new LinkedList<IpRangeMatcher>();
		final String[] ranges = getServerConfig().getList("sessioncommand.allowed.networks", null);
		for (int i = 0; ranges != null && i < ranges.length; i++)
			if (IpRangeMatcher.parse(ranges[i]) != null)
				this.allowedNetworks.add(IpRangeMatcher.parse(ranges[i]));
			else
				Log.warn("Ignoring the bad network '" + ranges[i] + "' in sessioncommand.allowed.networks.");
	}

	/** The sessions of this server. */
	public SessionManager getSessionManager()
	{
		return this.sessionStore;
	}

	/**
	 * Gets this program's version.
	 * 
	 * @return the version as a string
	 */
	public static String getVersion()
	{
		return "13.13.0";
	}

	
	/**
	 * Start the monitor thread and, if long polling is used, the session
	 * command polling thread.
	 */
	public void startSessionMonitor()
	{
		// The monitor is always started; the command poller only when the configured service is an
		// S3Config.
		Log.info(getName() + ": Starting the " + getServerName() + " session monitor.");

		this.monitorThread = new SessionMonitor();
		this.monitorThread.setName("SessionMonitor-" + ThreadIds.of(this.monitorThread) + ">" + ThreadIds.current());
		// A thread must be marked as daemon before start(); neither thread keeps the JVM alive on
		// shutdown.
		this.monitorThread.setDaemon(true);
		this.monitorThread.start();
		

		if (SecSignIdServer.usesLongPolling()) {

			Log.info(getName() + ": Starting the " + getServerName() + " session command polling thread.");

			this.pollThread = new SessionCommandPoller();
			this.pollThread.setName(getName() + ">SessionCommandLongPolld");
			this.pollThread.setDaemon(true);
			this.pollThread.start();
		}
	}

	/**
	 * Picks the connection class with the same long-polling check that startSessionMonitor uses
	 * for the poller.
	 */
	@Override
	protected WebServerConnection createConnection(Socket s)
	{
		final SecSignIdConnection ret;
		
		
		if(SecSignIdServer.usesLongPolling()) {
			ret = new SecSignPortalConnection(this, s);
		}
		else {
			ret = new SecSignIdConnection(this, s);
		}
		
		

		Log.debug("Create new "+ret.getConnectionName()+" (open connections: "+this.getConnectionCount()+
		     ", active sessions: "+this.sessionStore.countActiveSessions()+")");
		
		RequestContext.onNewConnection();
		return ret;
	}
	
	
	/**
	 * Does SecSignID use long polling for proper secsign portal operation? 
	 * @return true if the configured service is an {@link S3Config}
	 */
	public static boolean usesLongPolling() {
		
		// Evaluated on every call against the current RequestContext service; the result is not
		// cached.
		return RequestContext.getInstance().getService() instanceof S3Config;
		
	}

	/**
	 * Returns our session key prefix.
	 * 
	 * @return the session key prefix
	 */
	private final String getSessionKeyPrefix()
	{
		// createSession calls this inside its lock on sessionStore.
		return this.sessionStore.getSessionIdsHash();
	}

	/**
	 * Find a session by its session ID which was sent by the client as URL
	 * parameter.
	 * 
	 * @param sessionIdString The client's session ID as hex string
	 * @param orgId the organisation ID
	 * 
	 * @return the session or null on error
	 */
	public AbstractServerSession findSession(final String sessionIdString, final Long orgId)
	{
		return this.sessionStore.getSession(sessionIdString, orgId);
	}


	/**
	 * Find a session by its session ID.
	 * 
	 * @param sessionId The client's session ID
	 * @param sessionType the expected session type
	 * @param orgId the organisation ID
	 * @return the session or null if session does not exist, is ambiguous or is
	 *         of wrong type
	 */
	public AbstractServerSession getSession(final long sessionId, final int sessionType, final Long orgId)
			throws ServiceException
	{
		return sessionStore.findUniqueSession(sessionId, sessionType, orgId);
	}

	/**
	 * Get all sessions of an organisation.
	 *
	 * @return the session iterator
	 */
	final Iterator<AbstractServerSession> sessionIterator(final Long orgId) throws RestException
	{
		// Rejected here because SessionIterator filters with orgId.equals(...), which would throw
		// on null.
		if (orgId == null) {
			throw new RestException("Cannot get session iterator. OrgID is null.");	
		}
		return this.new SessionIterator(this.sessionStore.getSessions(orgId), orgId);
	}

	/**
	 * Iterates a snapshot: the filtered list is built once in the constructor, so sessions added
	 * or removed later are not seen. remove() is not overridden and so throws
	 * UnsupportedOperationException.
	 */
	private class SessionIterator implements Iterator<AbstractServerSession> {

		private final List<AbstractServerSession> list;
		private final Iterator<AbstractServerSession> it;

		SessionIterator(final Collection<AbstractServerSession> sessions, final Long orgId) {
			// Sessions whose own org ID is null never match.
			this.list = sessions.stream().filter(e -> orgId.equals(e.getOrgId()))
					.collect(Collectors.toList());
			it = list.iterator();
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public AbstractServerSession next() {
			return it.next();
		}
	}

	public List<AbstractServerSession> listSessions(final int sessionTypes, final Long orgId) {

		return this.sessionStore.getSessionsByType(sessionTypes, orgId);
	}

	
	/**
	 * Find all web session of a user.
	 * 
	 * @param loginName the user's login name
	 * @param sessionTypes the session types that are to be returned
	 * @param orgId the organisation ID
	 * @param cls the class of the session type that we are expecting
	 * @return a list of sessions
	 */
	public <T extends AbstractServerSession> List<T> findSessions(final String loginName,
			final int sessionTypes, final Long orgId, final Class<T> cls)
	{
		return this.sessionStore.getUserSessionsOfType(loginName, sessionTypes, orgId, cls);
	}
	
	
	/**
	 * Creates a new session with type depending on the given session type.
	 * 
	 * @param loginName login name of the user to create the session of
	 * @param authReq the authentication request (session type 13)
	 * @param softkeyDownloadTicket the download ticket (session type 22)
	 * @param clientIp the client's address
	 * @param rp the request parameters
	 * @param sessionType the session type
	 * @param orgId the organisation ID
	 * @return a complete session with ID and information.
	 * @throws RestException
	 */
	final AbstractServerSession createSession(String loginName, final AuthRequest authReq, final SoftkeyDownloadTicket softkeyDownloadTicket,
											  InetAddress clientIp, final RequestParams rp, final int sessionType, final Long orgId)
	
			throws RestException
			
			
	{
		// Type 6 keeps the login name as given; every other type stores it lower-cased, so "Alice"
		// becomes "alice".
		AbstractServerSession session;

		/*
		 * Lower-case the login name for every session type but 6.
		 */ 
		if (sessionType != 6 && loginName != null)
			loginName = loginName.toLowerCase();

		// User agent and referrer header are read before taking the lock. The referrer is only
		// passed to type 4 and 5 sessions.
		final String userAgent = rp.getUserAgent();
		final String portalReferrerId = rp.getHeader("secsign-portal-referrer-id");
		
		// Taking the key prefix and adding the session happen under one lock on sessionStore, so
		// two creations through this method cannot interleave between the two steps.
		synchronized (sessionStore)
		{
			/*
			 * Find the next session ID.
			 */
			 final String nextSessionIds = this.getSessionKeyPrefix();
			
			 // Any type without a case, including unknown numbers, falls to default and gets a
			 // ServerSession, whose getSessionType() returns 1. Types 10, 13 and 22 get no login
			 // name; 13 uses authReq and 22 softkeyDownloadTicket, which other types ignore.
			 switch (sessionType)
			 {
				default :
					session = new ServerSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;

				case 2 :
					session = new OidcSessionData(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 3 :
					session = new SamlSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 4 :
					session = new PortalSession(nextSessionIds, loginName, clientIp, userAgent, portalReferrerId, orgId);
					break;
				case 5 :
					session = new ExternalLinkSession(nextSessionIds, loginName, orgId, clientIp, userAgent, portalReferrerId,
							orgId);
					break;
				case 6 :
					session = new ExternHashHolder(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 7 :
					session = new OidcExternalUserResource(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 8 :
					session = new Psd2OidcSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 9 :
					session = new IdentityBrokerSamlSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 10 :
					session = new SignatureValidatorSession(nextSessionIds, clientIp, userAgent, orgId);
					break;
				case 11 :
					session = new SignUpSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 12 :
					session = new OnboardingSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 13 : 
					session = new SmartcardRenewalSession(nextSessionIds, authReq, clientIp, userAgent, orgId) ;
					break;
				case 14 :
					session = new BaseSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 15 :
					session = new PasswordResetSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 16 :
					session = new EnrollmentSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 17 :
					session = new TMSessionData(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 18 :
					session = new ServerSessionSubtype(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 20 :
					session = new OidcAuthorizationCodeSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 21 :
					session = new EidServerSession(nextSessionIds, loginName, clientIp, userAgent, orgId);
					break;
				case 22 :
					session = new SoftkeyDownloadSession(nextSessionIds, softkeyDownloadTicket, clientIp, userAgent, orgId);
					break;
					
			 }

			 this.sessionStore.addSession(session);
		}

		// Runs outside the lock, so the active-session count may already include sessions created
		// concurrently.
		Log.info("Created new " + session.getTypeName() + " with ID '" + session.getSessionId() + "' for '" + loginName +
			 "'. Overall active sessions: "+this.sessionStore.countActiveSessions(orgId)+" in org with ID '"+orgId+"'");

		return session;

	}

	/**
	 * Gets the maximum number of concurrent client connections.
	 * 
	 * @param cp our configuration
	 * @return the maximum number of connections
	 */
	@Override
	protected int getMaxSessions(final ConfigProperties cp)
	{
		return cp.getMaxConnections();
	}

	/**
	 * Gets the timeout.
	 * 
	 * @param cp our configuration
	 * @return the timeout as string
	 */
	protected String getSessionTimeout(final ConfigProperties cp)
	{
		return cp.getTimeout();
	}

	/**
	 * Gets the number of seconds.
	 * 
	 * @param cp our configuration
	 * @return the maximum idle time in seconds.
	 */
	protected int getMaxIdleTime(final ConfigProperties cp)
	{
		return cp.getMaxIdleSeconds();
	}

	/**
	 * Gets the number of seconds.
	 * 
	 * @param cp our configuration
	 * @return the maximum lifetime in seconds.
	 */
	protected int getMaxLifetime(final ConfigProperties cp)
	{
		return cp.getMaxLifetimeSeconds();
	}

	/**
	 * Polls the SecSign ID Server for session commands, ends sessions on its
	 * order and reports the active sessions of the requested SecSign IDs.
	 */
	private class SessionCommandPoller extends Thread
	{
		/**
		 * running is never cleared in this loop, so the poller runs until the JVM exits; as a daemon
		 * it does not block shutdown.
		 */
		@Override
		public void run()
		{

			final RequestContext rc = RequestContext.getInstance();
			final SecPKIApiIntern secPkiApi = rc.getSecPkiApi();
			boolean running = true;
			String lastError = null;
			// State sent with the next request: -1 marks the first poll, and reports and lastError
			// carry the outcome of the previous command.
			long sessionCmdId = -1;
			SessionReport[] reports = null;

			while (running)
			{

				/*
				 * Talk to the SecSign ID Server
				 */
				final ReqGetSecSignIDSessionCommand req = new ReqGetSecSignIDSessionCommand();
				// Each request carries the previous round's reports, command ID and error, so the
				// server receives results one poll later.
				req.setReports(reports);
				req.setSessionCommandId(sessionCmdId);
				req.setLastError(lastError);

				SessionCommandResponse resp;
				try
				{
					resp = secPkiApi.getSecSignIDSessionCommand(req, true);
				}
				catch (final SecPKIApiException e)
				{
					// The state from the previous round is kept, so after a 5 second pause the
					// next attempt resends the same reports, command ID and error.
					Log.error("Failed to poll the SecSign ID Server to get his next session related command: "
							+ e.getMessage());
					Log.exception(e);

					try
					{
						Thread.sleep(5000);
					}
					catch (final InterruptedException e1)
					{
						// Catching InterruptedException clears the thread's interrupt flag; the
						// loop then continues polling.
						Log.warn("Interrupted while waiting after an error when polling the SecSign ID Server " +
								"to get his next session related command: " + e1.getMessage());
						Log.exception(e1);
					}
					continue;
				}

				sessionCmdId = resp.getSessionCommandId();

				/*
				 * Clear the problem variables.
				 */
				reports = null;
				// Cleared before processing so a keep-alive round does not resend old results.
				lastError = null;

				/*
				 * Check if we have to talk to the SecSign ID Server.
				 */
				final String[] subjectIds = resp.getSecSignIds();
				// A null or empty ID list is a keep-alive: no database connection is opened.
				if (null == subjectIds || subjectIds.length < 1)
				{
					Log.debug("Keep-alive session command received from the SecSign ID server.");
					continue;
				}
				else
				{
					Log.notice("Received a session command on behalf of the SecSign IDs " +
							Arrays.toString(subjectIds) + "\".");
				}

				/*
				 * Might have to close a session.
				 */
				Connection jdbcConn = null;
				try
				{
					// One connection per command. The finally block closes it on every path, and
					// closeConnection receives null if getConnection threw.
					jdbcConn = rc.getConnection();

					Long orgId = null;
					// A short name takes precedence over a numeric organisation ID.
					if (req.getOrgShortName() != null)
					 	orgId = rc.getOrgIdByShortName(req.getOrgShortName(), jdbcConn);
					if (orgId == null && req.getOrgId() != null)
						orgId = req.getOrgId();
					if (orgId == null )
					 	orgId = rc.resolveDefaultOrg(jdbcConn);
				
					final String killThisId = resp.getSessionIdToEnd();
					if (null != killThisId)
					{
						Log.debug("Ending the session " + killThisId + " of any of the SecSign IDs " +
								Arrays.toString(subjectIds) + " as ordered by the SecSign ID Server.");

						/*
						 * Make sure that the session IDs belong to at least one of the IDs.
						 */
						AbstractServerSession killIt = findSession(killThisId, orgId);
						// A missing session sets lastError, which suppresses the report below and
						// is sent with the next request.
						if (killIt == null)
						{
							lastError = "Cannot close the session " + killThisId + " since it does not exist.";
							Log.error(lastError);
						}
						else
						{
							boolean goodId = false;

							// Stops at the first matching ID, so endSession() is called at most
							// once. The comparison is exact and case-sensitive.
							for (int i = 0; i < subjectIds.length && !goodId; ++i)
							{
								if (subjectIds[i].equals(killIt.getLoginIdentifier()))
								{
									goodId = true;
									Log.info("Ending the session " + killThisId + " of the SecSign ID \"" + subjectIds[i] +
										 "\" as ordered by the SecSign ID Server.");
									killIt.endSession();
								}
							}

							if (!goodId)
							{
								lastError = "Cannot close the session " + killThisId +
										" since it does not belong to any the specified SecSign IDs " +
										Arrays.toString(subjectIds) + ".";
								Log.error(lastError);
							}
						}
					}

					/*
					 * Collect the session IDs of every SecSign ID.
					 */
					if (null == lastError)
					{
						final CountryDao country = new CountryDao(rc, null);
						final CountryDao countryId = new CountryDao(rc, null);
						final LinkedList<SessionReport> tmpReports = new LinkedList<SessionReport>();

						for (int i = 0; i < subjectIds.length; ++i)
						{
							/*
							 * Get all session IDs of this SecSign ID.
							 */
							final Set<String> sessionKeys = sessionStore.getSessionIds(subjectIds[i], orgId);
							int reportedClients = 0;
							// A null set means the ID has no sessions; it is logged with 0 active
							// sessions.
							if (null != sessionKeys)
							{
								/*
								 * Copy all sessions to a session report.
								 */
								final Iterator<String> iter = sessionKeys.iterator();
								while (iter.hasNext())
								{
									final String sessinId = iter.next();
									final AbstractServerSession sess = findSession(sessinId, orgId);

									/*
									 * Check if this session key exists also in the main session map.
									 */
									if (sess == null)
									{
										Log.error("Session ID " + sessinId + " found in the map of SecSign ID \"" +
												subjectIds[i] + "\" is missing in the session map.");
										// IDs listed for a SecSign ID but absent from the main map
										// are logged and skipped, not reported.
										continue;
									}

									/*
									 * Only if it is active.
									 */
									if (sess.isActive())
									{
										/*
										 * Try to get the client's country.
										 */
										long cId = -1;
										// A failed lookup leaves cId at -1; any value not above 0
										// is reported as "somewhere".
										try
										{
											cId = countryId.getCountryId(sess.getClientAddress(), jdbcConn);
										}
										catch (SQLException ex)
										{
											Log.exceptionWithMessage(ex, "Could not convert connection address to country: " +
													ex.getMessage());
										}
										String clientCountry = cId > 0 ? country.getCountryName(Long.valueOf(cId), jdbcConn) : "somewhere";

										/*
										 * Prepare a report of client.
										 */
										Log.debug("Session with ID " + sessinId + " reported back to SecSign ID Server is probably of a browser in " +
												clientCountry + ".");

										final SessionReport report = new SessionReport();
										report.setReportType(1L);
										report.setSecSignId(sess.getLoginIdentifier());
										report.setLastActivity(sess.getLastActivity());
										// The user agent comes from the client and is sanitized
										// before it goes into the report.
										report.setUserAgent(LineReader.sanitize(sess.getUserAgent()));
										report.setSessionId(sessinId);
										report.setClientIp(sess.getClientAddress().getHostAddress());
										report.setCountry(clientCountry);

										final SessionData forceSession = sess.getAuthSession();
										if (null != forceSession)
										{
											// The auth type is only set for sessions that have an
											// auth session.
											report.setAuthType(Integer.valueOf(forceSession.getAuthType()));
										}

										tmpReports.add(report);
										++reportedClients;
									}
									else
									{
										Log.debug("Session ID " + sessinId + " of SecSign ID \"" + subjectIds[i] +
												"\" not reported back to the SecSign ID Server since the session is not active any more.");
									}
								}
							}

							Log.debug("Found " + reportedClients + " active sessions of SecSign ID \"" + subjectIds[i] + "\".");
						}

						/*
						 * Convert the session reports.
						 */
						reports = tmpReports.toArray(new SessionReport[0]);
					}

					// Committed only after the reports are built; they are sent with the next
					// poll.
					rc.commit(jdbcConn);
				}
				catch (Exception e)
				{
					Log.exception(e);
					final String errMsg = "Could not prepare information about a client's session to " +
							"report it back to the SecSign ID servers: " + e.getMessage() + ".";
					Log.error(errMsg);

					// Only this generic text goes back to the server; the full message goes to the
					// log and the admin notification.
					lastError = "Database error during session query.";
					rc.notifyAdmin("SecSign ID Portal session query failed", errMsg, false);
					rc.rollback(jdbcConn, e);
				}
				finally
				{
					rc.closeConnection(jdbcConn);
				}
			}
		}
	}

	/**
	 * Periodically cleans up the session store until interrupted.
	 */
	private class SessionMonitor extends Thread
	{
		/**
		 * 15 * 60 = 900 seconds between cleanups; the first cleanup runs only after the first full
		 * interval.
		 */
		private long timeoutSeconds = 15 * 60;

		@Override
		public void run()
		{
			boolean running = true;

			while (running)
			{
				try
				{
					// timeoutSeconds is a long, so the product, 900,000 ms here, is computed in
					// long arithmetic.
					Thread.sleep(timeoutSeconds * 1000);
				}
				catch (final InterruptedException e)
				{
					Log.debug("Session Monitor Thread has been interrupted.");
					// An interrupt ends the loop and skips cleanup for that round.
					running = false;
				}

				if (running)
				{
					// Expired sessions are removed before pruneMappings runs in the same pass.
					sessionStore.removeExpiredSessions();

					sessionStore.pruneMappings();
				}
			}
		}
	}

	@Override
	public String getServerName()
	{
		return "SecSignIDServer";
	}
	
	public boolean isAddressAllowed(final InetAddress clientAddress)
	{
		// Null is rejected before the list is checked, so even an empty list does not allow it.
		if (null == clientAddress) return false;

		/*
		 * If the list is empty => everybody is allowed.
		 */
		final boolean allowAll = this.allowedNetworks.isEmpty();
		// An empty list allows every non-null address.
		if (allowAll) return true;

		boolean isOk = false;

		final Iterator<IpRangeMatcher> ipCheck = this.allowedNetworks.iterator();
		while (ipCheck.hasNext())
		{
			final IpRangeMatcher network = ipCheck.next();

			// The first matching network wins; later ones are not checked.
			isOk = network.matches(clientAddress);
			if (isOk) break;
		}

		return isOk;
	}

	public List<SecSignWebHandler> getActiveSessionUsers() {
        List<SecSignWebHandler> ret = new ArrayList<SecSignWebHandler>();
        Iterator<WebServerConnection> connections = super.connectionIterator();
        while (connections.hasNext()) {
            WebServerConnection conn = connections.next();
            // Every connection is cast. createConnection only creates SecSignIdConnection or
            // SecSignPortalConnection. Connections without a web handler are skipped.
            SecSignIdConnection sidcon = (SecSignIdConnection) conn;
            SecSignWebHandler webHandler = (SecSignWebHandler) sidcon.getCurrentRequest();
            if (webHandler != null) {
                ret.add(webHandler);
            }
        }
        return ret;
	}
}
