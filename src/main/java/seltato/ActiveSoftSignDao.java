package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.ActiveSoftSign;

/**
 * Data access for the soft sign unit that is active for an organisation (or issuer).
 */
public class ActiveSoftSignDao extends AbstractDao<ActiveSoftSign> {

	public ActiveSoftSignDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected ActiveSoftSign create() {
		return new ActiveSoftSign();
	}

	/** @return the active soft sign entry of the organisation, or null */
	public ActiveSoftSign findActive(Long orgId, Connection connection) throws SQLException, ServiceException {
		ActiveSoftSign pattern = new ActiveSoftSign();
		pattern.setAttribute("orgId", orgId);
		List<ActiveSoftSign> found = findByExample(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}
}
