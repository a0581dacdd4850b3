/*
 * Stores a new mobile phone number, marked as verified, on the ID profile of the given secSignId,
 * and then notifies the user. The update goes through IdProfileDao: one IdProfile holds the values
 * to set and a second holds the match criteria, and exactly one row must be affected. The
 * notification step runs only after the update has succeeded, because any failure there throws
 * first.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

public class ChangeMobilePhoneNumberAction implements TwoFactorAction {
	private String mobilePhoneNumber;

	public ChangeMobilePhoneNumberAction(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}
	
	@Override
	public String getDescription() {
		return "Change Mobile Phone Number";
	}

	@Override
	public void execute(SecSignID secSignId, RequestContext rc, SecPkiService secPki, Connection conn)
			throws SeltaToException {
		Log.info("Updating mobile phone number for SecSign ID " + secSignId.getUserName() + " as the change phone number 2FA auth session was successfully authenticated.");

		//
		// Update the mobile phone number
		//
		try {
			IdProfileDao ipd = new IdProfileDao(rc, null);
			IdProfile newValues = new IdProfile();
			
			newValues.setMobilPhoneNr(mobilePhoneNumber);
			newValues.setMobilPhoneNrVerifd(true);
			
			// get the user id
			UserId currentUser = secPki.getUserId(secSignId, conn);

			// Matching on both the ID name and its user id limits the update to that user's
			// profile, so a count of 0 or of 2 fails the check below.
			IdProfile where = new IdProfile();
			where.setSecSignId(secSignId.getUserName());
			where.setUserIdId(currentUser.getId());

			long count = ipd.update(newValues, where, conn);
			
			if (count != 1) {
				throw new SeltaToException("Could not update the mobile phone number because the idprofile update count was " + count, 10);
			}
		} catch (Exception e) {
			// This catch also wraps the exception thrown by the count check, so that message
			// appears again after this prefix.
			throw new SeltaToException("Could not update the mobile phone number: " + e.getMessage(), 10);
		}

		//
		// Send email to the SecSign user
		//
		Log.info("Sending Email Notification about changed mobile phone number to user.");

		// The profile is read after the update and passed, together with the replacements map, to
		// sendNotification with the number 59.
		IdProfile ip = secPki.getIdProfile(secSignId, conn);

		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put("SECSIGNID", secSignId.getUserName());
		replacements.put("MOBILE_PHONE_NUMBER", mobilePhoneNumber);

		secPki.sendNotification(secSignId, ip, null, 59, replacements, secSignId.getOrgId(), conn);
	}
}
