package welroren.user.bo;

import java.util.Date;

import seltato.Entity;

/**
 * Expiry warning sent for a user certificate; hashCertificate is the ID of the UserCertificate.
 */
public class UserCertExpWrn extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "hashCertificate", "crtProfExpiryWrnId", "sentDate" };

	private Long hashCertificate;
	private Long crtProfExpiryWrnId;
	private Date sentDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
	}

	public Long getCrtProfExpiryWrnId() {
		return crtProfExpiryWrnId;
	}

	public void setCrtProfExpiryWrnId(Long crtProfExpiryWrnId) {
		this.crtProfExpiryWrnId = crtProfExpiryWrnId;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
}
