package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * Name attribute selected for the subject of a certificate profile.
 */
public class CertProfAttrSel extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "certProfileId", "usrCrtNameAttrId" };

	private Long certProfileId;
	private Long usrCrtNameAttrId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Long getUsrCrtNameAttrId() {
		return usrCrtNameAttrId;
	}

	public void setUsrCrtNameAttrId(Long usrCrtNameAttrId) {
		this.usrCrtNameAttrId = usrCrtNameAttrId;
	}
}
