package seltato;

import java.sql.Connection;

/**
 * The start: reads the configuration file named on the command line (or the shipped default),
 * sets up the request context with its database pools secpkidb and portaldb, starts the web server
 * with its session monitor and each service the configuration switches on (a port of 0 leaves a
 * listener off), then waits for the web server to end.
 */
public class ServerStart {

	public static void main(String[] args) throws Exception {
		start(ConfigProperties.load(args.length > 0 ? args[0] : null)).join();
	}

	/** Starts the server with that configuration; returns the running web server. */
	public static SecSignIdServer start(ConfigProperties config) throws Exception {
		if (config.getBoolean("log.file.active", false) && config.getLogFilename() != null)
			Log.setLogFile(config.getLogFilename());
		Log.setLevel(config.getInt("log.level", Log.getLevel()));
		RequestContext ctx = new RequestContext(config);
		RequestContext.setInstance(ctx);
		ctx.setService(config.getBoolean("secsignidportal.active", false) ? new S3Config(config) : new SecPkiService());
		if (config.getBoolean("secsignidportal.active", false))
			ctx.setMobileAuthService(new RemoteMobileAuthService(ctx));
		try (Connection con = ctx.getConnection()) {
			if (new OrgDao(ctx, null).findAll(con).isEmpty())
				createFirstOrg(ctx, config, con);
			OrgConfigService.refreshHostnameCache(ctx, con);
			// the server runs at its stored log level; where none is stored yet, the configured one is stored
			welroren.log.bo.SecPKILogLevel level = ctx.loadLogLevel(con, ctx.getServerId());
			if (level != null)
				ctx.setLogLevel(level);
			else {
				level = new welroren.log.bo.SecPKILogLevel();
				level.setServerId(Long.valueOf(ctx.getServerId()));
				level.setLogLevel(Log.getLevel());
				new LogLevelDao(ctx, null).save(level, con);
			}
			DefaultEMailGroup.checkEmailPatterns(ctx, con);
			DefaultWorkflowPreset.checkAllOrgPresets(ctx, con);
			con.commit();
		}

		SecSignIdServer server = new SecSignIdServer(false);
		ctx.setConnectionFactory(server::createConnection);
		ctx.setSessionManager(server.getSessionManager());
		ctx.setSessionStore(server);
		server.startServer();
		server.startSessionMonitor();

		FirebasePushQueue androidPush = new FirebasePushQueue(ctx.getService(), ctx);
		androidPush.setDaemon(true);
		ctx.getService().setAndroidPushSender(androidPush);
		androidPush.start();
		ctx.getService().setApplePushSenders(new ApplePushSender(ctx.getService(), ctx, false), new ApplePushSender(ctx.getService(), ctx, true));
		try (Connection con = ctx.getConnection()) {
			ctx.getService().getIosPushSender().reloadSettings(con, ctx.getOrgId(con), false);
			ctx.getService().getMacPushSender().reloadSettings(con, ctx.getOrgId(con), true);
		}
		try {
			SoftkeyDownloadTicketStore.initialize(config.getInt("softkey.ticket.seconds", 900));
		} catch (ServiceException e) {
			Log.warn("The soft-key download tickets keep the store this process made before: " + e.getMessage());
		}
		EmailAddressValidationTicketManager emailTickets = new EmailAddressValidationTicketManager(ctx, ctx.getService());
		ctx.getService().setEmailValidationTickets(emailTickets);
		start(emailTickets);
		start(ctx.getDownloadGraceGranter());
		SecSignIdRequestForwarder.startForwarder(ctx);
		try (Connection con = ctx.getConnection()) {
			// each schedule switched on runs in its periods where the licence and this server's configuration allow its process
			ScheduleService schedules = new ScheduleService(ctx, null);
			welroren.bo.Schedule enabled = new welroren.bo.Schedule();
			enabled.setEnabled(true);
			for (welroren.bo.Schedule schedule : schedules.loadCertificates(con, enabled)) {
				SchedulePeriodList periods = schedules.randomizeRunningPeriods(schedule, con);
				if (periods != null && ctx.getLicence().isAllowed(schedule.getServerProcess(), false, true) && config.isEnabledFor(schedule.getServerProcess()))
					ctx.notifyScheduleChange(schedule, periods, con);
			}
			con.commit();
		}
		if (config.getBoolean("fido.metadata.update", false))
			new FidoMetadataUpdater().start();

		int port = config.getInt("plainhttp.port", 0);
		if (port > 0)
			start(new PlainHttpServer(port, 50, config.getBindAddress(), ctx));
		port = config.getInt("ocsp.port", 0);
		if (port > 0)
			start(new OcspResponderServer(port, 50, config.getBindAddress(), ctx, null));
		port = config.getInt("smtp.gateway.port", 0);
		if (port > 0) {
			// the mail gateway: mails it receives are checked or signed and relayed to mail.smtp.host
			MailStore relay = new MailStore(null);
			relay.setSmtp(ctx.getSmtpHost(), ctx.getSmtpPort(), null, null, null, null, config.getInt("mail.smtp.timeout", 30000));
			SignatureMailHandler gateway = new SignatureMailHandler(ctx, null);
			gateway.setMode(config.getInt("smtp.gateway.mode", 1));
			gateway.setConfig(relay);
			start(new SmtpServer(port, 50, config.getBindAddress(), config.getInt("smtp.gateway.maxrecipients", 100),
					new MailStore(gateway), config.get("smtp.gateway.domain", "localhost"), ctx, null));
		}
		return server;
	}

	/**
	 * On an empty database, the first organisation (firstorg.shortname, default "default") and its
	 * administrator (firstorg.admin, default "admin") in the group SysAdmin, which is granted every
	 * data process; the org gets its defaults (configuration and theme texts) as one created through
	 * the Organization resource does; the administrator's generated password is logged once.
	 */
	static void createFirstOrg(RequestContext ctx, ConfigProperties config, Connection con) throws Exception {
		welroren.bo.Org org = new welroren.bo.Org();
		org.setShortName(config.get("firstorg.shortname", "default"));
		org.setName(org.getShortName());
		new OrgDao(ctx, null).createOrg(org, null, con);
		OrgDefaultsInitializer.initialize(org.getId(), ctx, con);
		String adminName = config.get("firstorg.admin", "admin");
		SecPkiService pki = ctx.getService();
		pki.createSecSignId(adminName, org.getId(), new welroren.user.bo.IdProfile(), false, null, false, null, true, null, con);
		welroren.mobile.bo.SecSignID admin = pki.findSecSignId(adminName, org.getId(), true, con);
		new UserGroupMemberManager(ctx, null).addMember(admin.getUserIdId(), con);
		ConfigScriptLine grant = new ConfigScriptLine();
		grant.setCommand("grant welroren SysAdmin");
		new ConfigScriptImporter(null).importScripts(java.util.List.of(grant), org.getId(), con);
		String password = pki.generatePassword(null, 2, org.getId(), con);
		new SecSignIdDao(ctx, null).updatePassword(admin, password, con);
		Log.info("Created the first organisation '" + org.getShortName() + "'; its administrator '" + adminName + "' logs in with the password " + password);
	}

	private static void start(Thread service) {
		service.setDaemon(true);
		service.start();
	}
}
