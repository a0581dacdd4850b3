package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * Name attribute selected for the subject of a certificate profile.
 */
public class CertProfAttrSel extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "certProfileId", "usrCrtNameAttrId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
