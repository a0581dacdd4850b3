package welroren.user.bo;

import java.util.ArrayList;
import java.util.List;

import seltato.Entity;

/**
 * The sign-up configuration of an organisation: whether the public sign-up page is on and takes
 * one or two steps, which user groups and login types new users get, how long invitations live
 * (days), whether an existing SecSign ID may be reused, whether the e-mail may differ from the
 * invited one, whether eID identification is on, the language, and the sign-up items (form
 * fields) with the ones that are mandatory or make up the user name.
 */
public class SignUpConf extends Entity {

	private static final long serialVersionUID = 20240101011L;

	private static final String[] attributeNames = { "orgId", "twoStepSignUp", "userGroupIDs", "loginTypeIds", "inviteDuration",
			"modifiedBy", "pubSignUpPage", "enableIdReuse", "enableDiffMail", "eIdIdentActive", "languageCode" };

	private Long orgId;
	private Boolean twoStepSignUp;
	private String userGroupIDs;
	private String loginTypeIds;
	private Long inviteDuration;
	private Long modifiedBy;
	private Boolean pubSignUpPage;
	private Boolean enableIdReuse;
	private Boolean enableDiffMail;
	private Boolean eIdIdentActive;
	private String languageCode;
	/** The form fields, loaded with the configuration; not a column. */
	private transient List<SignUpItem> signUpItems;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Boolean getTwoStepSignUp() { return twoStepSignUp; }
	public void setTwoStepSignUp(Boolean twoStepSignUp) { this.twoStepSignUp = twoStepSignUp; }
	/** @return the IDs of the user groups new users join, comma-separated */
	public String getUserGroupIds() { return userGroupIDs; }
	public void setUserGroupIds(String userGroupIds) { this.userGroupIDs = userGroupIds; }
	/** @return the IDs of the login types (see LoginType), comma-separated */
	public String getLoginTypeIds() { return loginTypeIds; }
	public void setLoginTypeIds(String loginTypeIds) { this.loginTypeIds = loginTypeIds; }
	public Long getInviteDuration() { return inviteDuration; }
	public void setInviteDuration(Long inviteDuration) { this.inviteDuration = inviteDuration; }
	public Long getModifiedBy() { return modifiedBy; }
	public void setModifiedBy(Long modifiedBy) { this.modifiedBy = modifiedBy; }
	public Boolean getPubSignUpPage() { return pubSignUpPage; }
	public void setPubSignUpPage(Boolean pubSignUpPage) { this.pubSignUpPage = pubSignUpPage; }
	public Boolean getEnableIdReuse() { return enableIdReuse; }
	public void setEnableIdReuse(Boolean enableIdReuse) { this.enableIdReuse = enableIdReuse; }
	public Boolean getEnableDiffMail() { return enableDiffMail; }
	public void setEnableDiffMail(Boolean enableDiffMail) { this.enableDiffMail = enableDiffMail; }
	public Boolean geteIdIdentActive() { return eIdIdentActive; }
	public void seteIdIdentActive(Boolean eIdIdentActive) { this.eIdIdentActive = eIdIdentActive; }
	public String getLanguageCode() { return languageCode; }
	public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
	public List<SignUpItem> getSignUpItems() { return signUpItems; }
	public void setSignUpItems(List<SignUpItem> signUpItems) { this.signUpItems = signUpItems; }

	/** @return the column names of the mandatory sign-up items */
	public String[] getMandatorySignUpItems() {
		List<String> names = new ArrayList<>();
		if (signUpItems != null) {
			for (SignUpItem item : signUpItems) {
				if (Boolean.TRUE.equals(item.getMandatoryColumn())) {
					names.add(item.getColumnName());
				}
			}
		}
		return names.toArray(new String[0]);
	}

	/** @return the column names of the sign-up items whose values make up the user name */
	public String[] getValueNamesOfSignUpItemsForUsername() {
		List<String> names = new ArrayList<>();
		if (signUpItems != null) {
			for (SignUpItem item : signUpItems) {
				if (Boolean.TRUE.equals(item.getAttribute("forUserName"))) {
					names.add(item.getColumnName());
				}
			}
		}
		return names.toArray(new String[0]);
	}
}
