/*
 * Sends mails over SMTP through MailSender, dropping any send that comes within minIntervalSeconds
 * of the previous one unless the caller bypasses that check. The constructor can start a monitor
 * thread that limits SMTP connections, and setLicensee adds a suffix to subjects for one recipient
 * domain.
 */
package seltato;

import welroren.mail.SmtpHostPort;

public class SmtpMailSender extends MailSender {
	private int minIntervalSeconds;

	/**
	 * Starts at 0, so the first send passes the interval check.
	 */
	private long lastSentMillis;

	private String licenseSuffix;

	public SmtpMailSender(int minIntervalSeconds, int maxConnections) {

		this.minIntervalSeconds = minIntervalSeconds;

		// Zero or a negative maxConnections starts no monitor.
		if (0 < maxConnections) {
			ConnectionMonitor connectionMonitor = new ConnectionMonitor(
					maxConnections);
			connectionMonitor.setName("SmtpClientConnectionsMonitor-"
					+ ThreadIds.idOf(connectionMonitor));
			connectionMonitor.start();

			MailTransport.setConnectionMonitor(connectionMonitor);
		}
	}

	public void setLicensee(String licensee) {
		licenseSuffix = " [SecPKI Server licenced to: " + licensee + "]";
	}

	public boolean sendMail(String subject, String from, String to, String cc,
			String bcc, String replyTo, NamedPayload[] attachments,
			SmtpHostPort smtpHostPort, ConnectionSettings connectionSettings,
			int timeoutSeconds, int maxRetries, boolean ignoreMailBucketing) throws ServiceException {

		if (null == to) {
			throw new ServiceException(
					"Cannot send e-mail since recipient is null.");
		}

		long timeNowMillis = System.currentTimeMillis();

		// Whole seconds, rounded down: with minIntervalSeconds 60, a send 59.9 seconds after the
		// last gives 59, so it returns false without updating lastSentMillis.
		long lastSentSeconds = (timeNowMillis - lastSentMillis) / 1000;
		if (!ignoreMailBucketing && lastSentSeconds < minIntervalSeconds) {
			Log.warn("E-mail about \"" + subject
					+ "\" is not sent to the administrator, because the"
					+ " previous e-mail was only " + lastSentSeconds
					+ " seconds ago.");
			return false;
		}
		// Updated before sending, and also when the check is bypassed, so a failed send still
		// starts a new interval.
		lastSentMillis = timeNowMillis;

		String usedSubject = subject;
		if (null != licenseSuffix) {
			// the license suffix is only added for recipients of one mail domain
			if (0 < to.toLowerCase().indexOf("@vendor.example")) {
				// Reached only when indexOf is greater than 0, so the domain text must follow at
				// least one character of the address.
				usedSubject += licenseSuffix;
			}
		}

		// the mail's text is its subject; MailSender sends to To and Cc only
		return sendMail(subject, usedSubject, to, cc, from, null, attachments,
				smtpHostPort, connectionSettings, timeoutSeconds * 1000, 0);
	}
}
