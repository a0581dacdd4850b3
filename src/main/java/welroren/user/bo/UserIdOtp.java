package welroren.user.bo;

import seltato.Entity;

/**
 * A one-time code of a user, given for a use case: use case 1 opens a session for the user (a
 * login link).
 */
public class UserIdOtp extends Entity {

	private static final long serialVersionUID = 20240101016L;

	private static final String[] attributeNames = { "userIdId", "usecase", "otp" };

	private Long userIdId;
	private Long usecase;
	private String otp;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }
	public Long getUsecase() { return usecase; }
	public void setUsecase(Long usecase) { this.usecase = usecase; }
	public String getOtp() { return otp; }
	public void setOtp(String otp) { this.otp = otp; }
}
