package welroren.user.bo;

import seltato.Entity;

/**
 * Lookup of the sources of user certificates (2 = smartcard) with a description only.
 */
public class UserCertSource extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
