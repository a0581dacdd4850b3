package welroren.user.bo;

import seltato.Entity;

/**
 * Expiry warning sent for a user certificate; hashCertificate is the ID of the UserCertificate.
 */
public class UserCertExpWrn extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "hashCertificate", "crtProfExpiryWrnId", "sentDate" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
