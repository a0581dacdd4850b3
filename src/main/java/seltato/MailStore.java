package seltato;

/**
 * Where the SMTP server hands received mail: the handler that processes it, and the settings of the
 * gateway (the relay to send processed mail to, and the subject prefixes and redirect addresses by
 * verification result).
 */
public class MailStore
{
	private MailHandler mailHandler;

	private String orgShortName;

	private String smtpHost;

	private int smtpPort = 25;

	private String smtpUser;

	private String smtpPassword;

	private String smtpSecurity;

	private String smtpAuthMechanism;

	private int smtpTimeout = 60000;

	private String validSubjectPrefix;

	private String validRedirectAddress;

	private String invalidSubjectPrefix;

	private String invalidRedirectAddress;

	private String uncheckedSubjectPrefix;

	private String uncheckedRedirectAddress;

	public MailStore(MailHandler mailHandler)
	{
		this.mailHandler = mailHandler;
	}

	public MailHandler getMailHandler() { return mailHandler; }

	public String getOrgShortName() { return orgShortName; }

	public void setOrgShortName(String orgShortName) { this.orgShortName = orgShortName; }

	public String getSmtpHost() { return smtpHost; }

	public int getSmtpPort() { return smtpPort; }

	public String getSmtpUser() { return smtpUser; }

	public String getSmtpPassword() { return smtpPassword; }

	public String getSmtpSecurity() { return smtpSecurity; }

	public String getSmtpAuthMechanism() { return smtpAuthMechanism; }

	public int getSmtpTimeout() { return smtpTimeout; }

	/** Sets the relay that processed mail is sent on to. */
	public void setSmtp(String host, int port, String user, String password, String security, String authMechanism, int timeout)
	{
		this.smtpHost = host;
		this.smtpPort = port;
		this.smtpUser = user;
		this.smtpPassword = password;
		this.smtpSecurity = security;
		this.smtpAuthMechanism = authMechanism;
		this.smtpTimeout = timeout;
	}

	public String getValidSubjectPrefix() { return validSubjectPrefix; }

	public String getValidRedirectAddress() { return validRedirectAddress; }

	public String getInvalidSubjectPrefix() { return invalidSubjectPrefix; }

	public String getInvalidRedirectAddress() { return invalidRedirectAddress; }

	public String getUncheckedSubjectPrefix() { return uncheckedSubjectPrefix; }

	public String getUncheckedRedirectAddress() { return uncheckedRedirectAddress; }

	/** Sets the subject prefix and the only recipient for mail with a valid, an invalid and no checked signature. */
	public void setVerificationResults(String validPrefix, String validRedirect, String invalidPrefix, String invalidRedirect,
			String uncheckedPrefix, String uncheckedRedirect)
	{
		this.validSubjectPrefix = validPrefix;
		this.validRedirectAddress = validRedirect;
		this.invalidSubjectPrefix = invalidPrefix;
		this.invalidRedirectAddress = invalidRedirect;
		this.uncheckedSubjectPrefix = uncheckedPrefix;
		this.uncheckedRedirectAddress = uncheckedRedirect;
	}
}
