package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import welroren.mobile.bo.SecSignID;

/**
 * The identity service of the server: looks up the SecSign IDs of an organisation and hands out
 * the IDs of new sessions.
 */
public class SecPkiService {

	/** A new random ID of the given number of hex digits that none of the given IDs has. */
	public static String hashIds(Collection<String> existingIds, int length) {
		StringBuilder id;
		do {
			byte[] random = new byte[(length + 1) / 2];
			RequestContext.getSecureRandom().nextBytes(random);
			id = new StringBuilder();
			for (byte b : random)
				id.append(String.format("%02x", b & 0xff));
			id.setLength(length);
		} while (existingIds.contains(id.toString()));
		return id.toString();
	}

	/** The SecSign ID of the user name in the organisation, or null if there is none. */
	public SecSignID findSecSignId(String userName, Long orgId, boolean ignoreCase, Connection con)
			throws SQLException, ServiceException {
		return new SecSignIdDao(RequestContext.getInstance(), null).findSecSignId(userName, orgId, ignoreCase, con);
	}
}
