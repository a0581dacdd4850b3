package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * User certificate stored on a smartcard; hashCertificate is the ID of the UserCertificate.
 */
public class SmartcardUserCrt extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "smartcardId", "hashCertificate" };

	private Long smartcardId;
	/** The hash of the certificate on the card, as the certificate's own record holds it (UserCertificate.hashCertificate). */
	private byte[] hashCertificate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSmartcardId() {
		return smartcardId;
	}

	public void setSmartcardId(Long smartcardId) {
		this.smartcardId = smartcardId;
	}

	public byte[] getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(byte[] hashCertificate) {
		this.hashCertificate = hashCertificate;
	}
}
