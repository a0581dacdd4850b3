package seltato;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Account values of the web handler's users: the link to a SecSign ID's details and the TOTP
 * secret (RFC 6238: 20 random bytes, Base32 as authenticator apps take it).
 */
public class Constants {

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private final HttpRequestContext handler;

	public Constants(HttpRequestContext handler) {
		this.handler = handler;
	}

	/** @return the dashboard URL of the SecSign ID's details */
	public static String secSignIdDetailsUrl(Object secSignId) {
		return "/rest/v1/SecSignId/" + secSignId;
	}

	/**
	 * Gives the SecSign ID of the user in the handler's org a new TOTP secret and stores it.
	 * @throws ServiceException if there is no such SecSign ID or it cannot be stored
	 */
	public void generateTotpSecret(String userName, RequestContext requestContext, Connection connection)
			throws ServiceException, SQLException {
		SecSignIdDao dao = new SecSignIdDao(requestContext, null);
		SecSignID secSignId = dao.findByName(userName, handler.getOrgId(), true, connection);
		if (secSignId == null)
			throw new ServiceException("Cannot generate a TOTP secret: there is no SecSign ID '" + userName + "'.");
		byte[] secret = new byte[20];
		new SecureRandom().nextBytes(secret);
		StringBuilder base32 = new StringBuilder();
		for (int bit = 0; bit < secret.length * 8; bit += 5) {
			int index = 0;
			for (int i = bit; i < bit + 5; i++)
				index = index << 1 | (secret[i / 8] >> (7 - i % 8) & 1);
			base32.append(BASE32.charAt(index));
		}
		secSignId.setTotpSecret(base32.toString());
		try {
			dao.update(secSignId, connection);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot store the TOTP secret of '" + userName + "': " + e.getMessage(), e);
		}
	}
}
