package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.user.bo.UserIdOtp;

/**
 * Finds the one-time codes of the users.
 */
public class UserOtpLookup extends AbstractDao<UserIdOtp> {

	public UserOtpLookup(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UserIdOtp create() {
		return new UserIdOtp();
	}

	/** @return the codes equal to the given one; none for an empty code */
	public List<UserIdOtp> findByOtp(String otp, Connection connection) throws SQLException, ServiceException {
		if (otp == null || otp.isEmpty()) {
			return Collections.emptyList();
		}
		UserIdOtp pattern = new UserIdOtp();
		pattern.setOtp(otp);
		return findByExample(pattern, connection);
	}
}
