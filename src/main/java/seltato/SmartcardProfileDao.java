/*
 * Loads smartcard profiles through the shared DAO base, with create supplying empty profiles that
 * the base fills.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * Data access for smartcard profiles.
 */
public class SmartcardProfileDao extends AbstractDao<SmartcardProfile> {

	public SmartcardProfileDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SmartcardProfile create() {
		return new SmartcardProfile();
	}

	/**
	 * Returns whatever the base's find yields for the pattern profile.
	 */
	public List<SmartcardProfile> findAllByProfile(SmartcardProfile pattern, Connection connection)
			throws SQLException, ServiceException {
		return find(pattern, connection);
	}
}
