package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.user.bo.UserStatus;

/** The status of the users: active, blocked and the like, with the date of their last login. */
public class UserStatusService extends AbstractDao<UserStatus> {

	public UserStatusService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UserStatus create() {
		return new UserStatus();
	}

	/** The status of the user, or null if none is stored. */
	public UserStatus findStatus(Connection connection, Long userIdId) throws SQLException, ServiceException {
		UserStatus pattern = new UserStatus();
		pattern.setAttribute("userIdId", userIdId);
		return findFirst(pattern, connection);
	}

	public UserStatus getUserStatus(Connection connection, Long userIdId) throws SQLException, ServiceException {
		return findStatus(connection, userIdId);
	}

	/** Gives the stored status the status type, with the date, the reason and who changed and confirmed it. */
	public void updateUserStatus(Connection connection, UserStatus status, long statusTypeId, String description,
			Long modifiedBy, Long confirmedBy) throws SQLException, ServiceException, FieldValidationException {
		status.setUserStatusTypeId(statusTypeId);
		status.setAttribute("statusChangeDate", new Date());
		status.setAttribute("statusDescription", description);
		status.setAttribute("modifiedBy", modifiedBy);
		status.setAttribute("confirmedBy", confirmedBy);
		update(status, connection);
	}
}
