/*
 * Holds one step signer record as nullable fields, each named in attributeNames and reported
 * through defAttributes. Plain accessors come first. The last group adds second names for the step
 * id, email and mobile number, plus null-safe checks that turn unset flags into false.
 */
package welroren.workflow.bo;

import seltato.Entity;

/** A signer of a workflow step: a user, a group, an external person or a placeholder. */
public class WorkflStepSigner extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every declared field has its name here; the alias accessors at the end do not.
	 */
	private static final String[] attributeNames = { "workflowStepId", "wrkflContextIndex", "signerType", "signerName", "userId", "userIdId", "userGroupId", "extUserName", "extUserGroup", "external", "placeholder", "delegated", "needsInvitation", "email", "salutation", "title", "firstName", "lastName", "mobileNumber", "secSignId" };

	private Long workflowStepId;
	private Integer wrkflContextIndex;
	/**
	 * An Integer code; this class does not interpret its values.
	 */
	private Integer signerType;
	private String signerName;
	/**
	 * userId is a String and userIdId a Long; they are separate fields, and neither accessor fills
	 * the other.
	 */
	private String userId;
	private Long userIdId;
	private Long userGroupId;
	private String extUserName;
	private String extUserGroup;
	private Boolean external;
	private Boolean placeholder;
	private Boolean delegated;
	private Boolean needsInvitation;
	private String email;
	private String salutation;
	private String title;
	private String firstName;
	private String lastName;
	private String mobileNumber;
	private String secSignId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getWorkflowStepId() { return workflowStepId; }
	public void setWorkflowStepId(Long workflowStepId) { this.workflowStepId = workflowStepId; }
	public Integer getWrkflContextIndex() { return wrkflContextIndex; }
	public void setWrkflContextIndex(Integer wrkflContextIndex) { this.wrkflContextIndex = wrkflContextIndex; }
	public Integer getSignerType() { return signerType; }
	public void setSignerType(Integer signerType) { this.signerType = signerType; }
	public String getSignerName() { return signerName; }
	public void setSignerName(String signerName) { this.signerName = signerName; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }
	public Long getUserGroupId() { return userGroupId; }
	public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
	public String getExtUserName() { return extUserName; }
	public void setExtUserName(String extUserName) { this.extUserName = extUserName; }
	public String getExtUserGroup() { return extUserGroup; }
	public void setExtUserGroup(String extUserGroup) { this.extUserGroup = extUserGroup; }
	public Boolean getExternal() { return external; }
	public void setExternal(Boolean external) { this.external = external; }
	public Boolean getPlaceholder() { return placeholder; }
	public void setPlaceholder(Boolean placeholder) { this.placeholder = placeholder; }
	public Boolean getDelegated() { return delegated; }
	public void setDelegated(Boolean delegated) { this.delegated = delegated; }
	public Boolean getNeedsInvitation() { return needsInvitation; }
	public void setNeedsInvitation(Boolean needsInvitation) { this.needsInvitation = needsInvitation; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getSalutation() { return salutation; }
	public void setSalutation(String salutation) { this.salutation = salutation; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getMobileNumber() { return mobileNumber; }
	public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
	public String getSecSignId() { return secSignId; }
	public void setSecSignId(String secSignId) { this.secSignId = secSignId; }

	/**
	 * stepId is workflowStepId under another name, and setStepId overwrites it.
	 */
	public Long getStepId() { return getWorkflowStepId(); }
	public void setStepId(Long stepId) { setWorkflowStepId(stepId); }
	/**
	 * Read-only aliases: email and mobile number can only be written through setEmail and
	 * setMobileNumber.
	 */
	public String getEmailAddress() { return getEmail(); }
	public String getMobilePhoneNr() { return getMobileNumber(); }
	/**
	 * Returns true only for Boolean.TRUE, so a null external flag counts as not external, while
	 * getExternal still returns null.
	 */
	public boolean isExternal() { return Boolean.TRUE.equals(external); }
	/**
	 * Delegates to isExternal, so the two never differ.
	 */
	public boolean isExternalSigner() { return isExternal(); }
	/**
	 * Same null-to-false rule, applied to placeholder.
	 */
	public boolean isPlaceholderSigner() { return Boolean.TRUE.equals(placeholder); }
	/**
	 * Returns a boxed value that is never null, because Boolean.TRUE.equals gives true or false;
	 * getNeedsInvitation returns the field and may be null.
	 */
	public Boolean needsInvitation() { return Boolean.TRUE.equals(needsInvitation); }
}
