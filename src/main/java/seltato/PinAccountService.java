package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.pintan.bo.Pin;

/** The PIN accounts of users of type 4, who log in with a PIN by HTTP basic authentication. */
public class PinAccountService extends AbstractDao<Pin> {

	public PinAccountService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected Pin create() {
		return new Pin();
	}

	/** The PIN account of the user, or null if the user has none. */
	public Pin findPin(Long userIdId, Long orgId, Connection connection) throws SQLException, ServiceException {
		Pin pattern = new Pin();
		pattern.setAttribute("userIdId", userIdId);
		return findFirst(pattern, connection);
	}

	public Pin getPinByUserId(Long userIdId, Long orgId, Connection connection) throws SQLException, ServiceException {
		return findPin(userIdId, orgId, connection);
	}

	public Pin findPin(Connection connection, Long userIdId) throws SQLException, ServiceException {
		return findPin(userIdId, null, connection);
	}

	public Pin getPin(Connection connection, Long userIdId) throws SQLException, ServiceException {
		return findPin(userIdId, null, connection);
	}

	public Pin findPinAccount(Long userIdId, Connection connection) throws SQLException, ServiceException {
		return findPin(userIdId, null, connection);
	}
}
