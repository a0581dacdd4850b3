/*
 * Sets a new password for the given secSignId through SecSignIdDao on the caller's connection. The
 * password is fixed when the action is constructed, and execute only logs and delegates.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

public class ChangeUserPasswordAction implements TwoFactorAction {
	private String newPassword;

	/**
	 * The password is stored exactly as given, with no check here for null or empty values.
	 */
	public ChangeUserPasswordAction(String newPassword) {
		this.newPassword = newPassword;
	}
	
	@Override
	public String getDescription() {
		return "Change User Password";
	}

	@Override
	public void execute(SecSignID secSignId, RequestContext rc, SecPkiService secPki, Connection conn)
			throws SeltaToException {
		Log.info("Updating user password for SecSign ID " + secSignId.getUserName() + " as the password reset 2FA auth session was successfully authenticated.");

		// Any exception from the DAO, checked or unchecked, becomes a SeltaToException with code
		// 10 and the cause's message.
		try {
			SecSignIdDao ssiDao = new SecSignIdDao(rc, null);

			ssiDao.changePassword(secSignId, newPassword, false, conn);
		} catch (Exception e) {
			throw new SeltaToException("Could not update the user password: " + e.getMessage(), 10);
		}
	}
}
