package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignIDUse;

/**
 * The login history of the SecSign IDs: each login is stored as a use of the SecSign ID, dated with
 * the login date that was set, else with the time it is stored.
 */
public class LoginHistoryService extends AbstractDao<SecSignIDUse> {

	private Date loginDate;

	public LoginHistoryService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SecSignIDUse create() {
		return new SecSignIDUse();
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public void setLastLogin(Date lastLogin) {
		setLoginDate(lastLogin);
	}

	/** Stores the use, dated with the login date if one was set. */
	public void logUse(SecSignIDUse use, Connection connection) throws SQLException, ServiceException, FieldValidationException {
		if (loginDate != null)
			use.setAttribute("dateCreated", loginDate);
		insert(use, connection);
	}

	public void addHistoryEntry(SecSignIDUse use, Connection connection) throws SQLException, ServiceException, FieldValidationException {
		logUse(use, connection);
	}

	public void insertLoginEntry(SecSignIDUse use, Connection connection) throws SQLException, ServiceException, FieldValidationException {
		logUse(use, connection);
	}

	public void record(SecSignIDUse use, Connection connection) throws SQLException, ServiceException, FieldValidationException {
		logUse(use, connection);
	}

	/**
	 * The latest use of the SecSign ID, at the given service address if one is given; null if there
	 * is none or it cannot be read.
	 */
	public SecSignIDUse findLastUse(Long secSignIdId, String serviceAddress, Connection connection) {
		if (connection == null) // a portal session logs in without a connection (ExternalLinkSession)
			return null;
		SecSignIDUse pattern = new SecSignIDUse();
		pattern.setSecSignIdId(secSignIdId);
		if (serviceAddress != null)
			pattern.setServiceStatedAddr(serviceAddress);
		pattern.setOrderBy("dateCreated DESC");
		try {
			List<SecSignIDUse> uses = findByExample(pattern, connection);
			return uses.isEmpty() ? null : uses.get(0);
		} catch (SQLException e) {
			Log.error(e, "Cannot read the last use of the SecSign ID " + secSignIdId + ": " + e.getMessage());
			return null;
		}
	}
}
