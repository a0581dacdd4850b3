package seltato;

import java.sql.Connection;

/**
 * Holds the licence in force and counts what it limits: identity verifications and log-ins.
 * No licence is installed on this server, so {@link Licence#NONE} is in force: every feature is off
 * and every check below refuses.
 */
public class LicenceManager {

	private static final LicenceManager instance = new LicenceManager();

	private volatile Licence licence = Licence.NONE;
	private int consumed;

	public static LicenceManager getInstance() {
		return instance;
	}

	public Licence getLicence() {
		return licence;
	}

	private void requireLicence(String what) throws ServiceException {
		if (licence == Licence.NONE)
			throw new ServiceException(15, "No valid licence for " + what + ".");
	}

	/** Counts units of identity verification against the licence. */
	public synchronized void consume(int units) throws ServiceException {
		requireLicence("identity verification");
		if (consumed + units > licence.getAllowedUsers())
			throw new ServiceException(15, "Licence limit for identity verification reached.");
		consumed += units;
	}

	/** Checks that units of identity verification are left, without counting them. */
	public synchronized void checkLicence(int units, Long userId, Long providerId, Connection connection)
			throws ServiceException {
		requireLicence("identity verification");
		if (consumed + units > licence.getAllowedUsers())
			throw new ServiceException(15, "Licence limit for identity verification reached.");
	}

	public void consumeLicence(int units, Long userId, Long providerId, String externalUserName)
			throws ServiceException {
		consume(units);
	}

	/** The mail gateway's signature verification needs a licence. */
	public void checkLicense() throws ServiceException {
		requireLicence("e-mail signature verification");
	}

	public void approveLogin() throws ServiceException {
		requireLicence("password log-in");
	}

	public void approveMailLogin() throws ServiceException {
		requireLicence("mail log-in");
		if (!licence.isMailOtpEnabled())
			throw new ServiceException(15, "Licence does not allow the mail log-in.");
	}
}
