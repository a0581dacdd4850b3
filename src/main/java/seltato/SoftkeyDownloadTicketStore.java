package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Process-wide singleton holding only the maximum ticket age.
 */
public class SoftkeyDownloadTicketStore {
	private static SoftkeyDownloadTicketStore instance;
    private int maxAgeSeconds;

	/**
	 * May be called only once. A second call throws ServiceException, even with the same
	 * maxAgeSeconds.
	 */
	public static void initialize(int maxAgeSeconds) throws ServiceException {
		if (instance != null) {
			throw new ServiceException("There can only be one instance of SoftkeyDownloadTicketStore.");
		} else {
			instance = new SoftkeyDownloadTicketStore(maxAgeSeconds);
		}
	}

	/**
	 * Throws NullPointerException if initialize has not run.
	 */
	public static SoftkeyDownloadTicketStore getInstance() {
		Objects.requireNonNull(instance, "There is no SoftkeyDownloadTicketStore yet.");
		return instance;
	}

	private SoftkeyDownloadTicketStore(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	/**
	 * Encodes 16 random bytes, which is 128 bits, as Base64.
	 */
	public static String generateTicket() {
		byte[] ticket = JwtConfig.randomBytes(16);
        return new String(Base64Codec.encode(ticket, false), StandardCharsets.UTF_8);
	}


	/**
	 * Checks a ticket against the stored soft sign units and returns its owner, unit id and org.
	 */
	public SoftkeyDownloadTicket validateTicket(String ticket, Connection connection) throws RestException {
		// Get SoftSignUnits where download ticket equals ticket.
		SigningUnitFactory dao = new SigningUnitFactory(RequestContext.getInstance(), null);
		SoftSignUnit filter = new SoftSignUnit();
		filter.setDownloadTicket(ticket);


		List<SoftSignUnit> units;
		try {
			// Any lookup failure is reported as 404, the same status as an unknown ticket.
			units = dao.findByFilter(filter, connection);
		} catch (Exception e) {
			throw new RestException("Could not look up the softkey download ticket '" + ticket + "' in the database: " + e.getMessage(), 404);
		}

		// Rejects both zero and multiple matches, so a ticket shared by two units is refused.
		if (units.size() != 1) {
			// Throw RestException, because the ticket must be linked to exactly one SoftSignUnit.
			throw new RestException("The softkey download ticket '" + ticket + "' is unknown.", 404);
		}

		// Determine if the ticket is expired.
		SoftSignUnit unit = units.get(0);

		Date creationTime = unit.getTicketCreationTime();
		// A missing creation time is treated as a server error (500), not as an expired ticket.
		if (null == creationTime) {
			// Throw RestException, because it must be possible to determine the creation time.
			throw new RestException("The creation time of the softkey download ticket '" + ticket + "' is unknown.", 500);
		}

		// Integer division truncates the age. With maxAgeSeconds 600, a ticket 600.9 s old gives
		// 600 and still passes. A creation time in the future gives a negative age, which also
		// passes.
		long ageSeconds = (System.currentTimeMillis() - creationTime.getTime()) / 1000;
		Log.debug("The softkey download ticket is " + ageSeconds + " seconds old.");

		// The check is strictly greater than, so a ticket of exactly maxAgeSeconds is still valid.
		if(ageSeconds > maxAgeSeconds){
			// Throw RestException, because the ticket must be valid.
			throw new RestException("The presented softkey download ticket '" + ticket + "' has expired already.", 400);
		}

		// Determine the ownerUsername from the unit's SecSignID.
		SecSignIdDao secSignIdDao = new SecSignIdDao(RequestContext.getInstance(), null);
		SecSignID secSignID;
		try {
			secSignID = secSignIdDao.getById(unit.getSecSignIdId(), connection);
		} catch (Exception e) {
			// Logged here because the caller only sees the 500 message.
			Log.error(e);
			// Throw RestException, because the SecSignId of the SoftSignUnit must be known.
			throw new RestException("Could not look up the SecSign ID of the softSignUnit with ID '" + unit.getId()
					+ "' from the database to initialize the softkey download session: " + e.getMessage(), 500);
		}

		// Return ticket.
		String ownerUsername = secSignID.getUserName();
		Long softkeyId = unit.getId();
		Long orgId = unit.getOrgId();

		// A null user name, unit id or org id makes this throw NullPointerException instead of a
		// RestException.
		return new SoftkeyDownloadTicket(ownerUsername, softkeyId, ticket, orgId);
	}

}
