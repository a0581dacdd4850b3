package welroren.user.bo;

import seltato.Entity;

/**
 * CA certificate that belongs to the chain of a soft key; hashCertificate is the ID of the UserCertificate.
 */
public class SoftKeyCACert extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "softSignUnitId", "hashCertificate" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
