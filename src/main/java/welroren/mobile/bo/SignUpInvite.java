package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * An invitation to sign up, sent by e-mail: its one-time secret (otp), the organisation and
 * sign-up configuration, the contingent the new user gets, who sent it when and until when it is
 * valid. Status 0 is pending, 1 in onboarding (the invited user signed up and is onboarding).
 */
public class SignUpInvite extends Entity {

	private static final long serialVersionUID = 20240101015L;

	/** The invitation waits for the invited user. */
	public static final long STATUS_PENDING = 0L;
	/** The invited user signed up; the invitation link leads to the onboarding. */
	public static final long STATUS_IN_ONBOARDING = 1L;

	private static final String[] attributeNames = { "orgId", "email", "otp", "status", "userIdId", "signUpConfigId", "contingentId",
			"createdBy", "dateCreated", "validUntil" };

	private Long orgId;
	private String email;
	private String otp;
	private Long status;
	private Long userIdId;
	private Long signUpConfigId;
	private Long contingentId;
	private Long createdBy;
	private Date dateCreated;
	private Date validUntil;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getOtp() { return otp; }
	public void setOtp(String otp) { this.otp = otp; }
	public Long getStatus() { return status; }
	public void setStatus(Long status) { this.status = status; }
	/** @return the user the invitation was already used by, or null */
	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }
	public Long getSignUpConfigId() { return signUpConfigId; }
	public void setSignUpConfigId(Long signUpConfigId) { this.signUpConfigId = signUpConfigId; }
	public Long getContingentId() { return contingentId; }
	public void setContingentId(Long contingentId) { this.contingentId = contingentId; }
	public Long getCreatedBy() { return createdBy; }
	public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }
	@Override
	public Date getDateCreated() { return dateCreated; }
	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
	public Date getValidUntil() { return validUntil; }
	public void setValidUntil(Date validUntil) { this.validUntil = validUntil; }
}
