/*
 * Extends the workflow step signer with portfolio-specific state: portfolio and portfolio step
 * IDs, pattern and group links, flags and extra e-mail fields. Step lookups go through
 * portfolioStepId, so callers get the portfolio step rather than the workflow step. Several
 * aliases map older property names onto inherited or local accessors. matches and describe compare
 * and print signers from whichever identifying fields are set.
 */
package welroren.workflow.bo;

/** A signer of a portfolio step: the copy of a workflow step signer that a started portfolio keeps. */
public class WflPfStepSigner extends WorkflStepSigner
{
	private static final long serialVersionUID = 1L;

	/**
	 * This list replaces the superclass's list through the override below. It repeats the
	 * inherited names and appends the seventeen fields declared here, so a new field needs its
	 * name added here as well.
	 */
	private static final String[] attributeNames = { "workflowStepId", "wrkflContextIndex", "signerType", "signerName", "userId", "userIdId", "userGroupId", "extUserName", "extUserGroup", "external", "placeholder", "delegated", "needsInvitation", "email", "salutation", "title", "firstName", "lastName", "mobileNumber", "secSignId", "portfolioId", "portfolioStepId", "wrkflSgnrPatternId", "procurationPatternId", "placeholderId", "genericUserGroupId", "externalGroupId", "active", "primarySigner", "informSignerAtEnd", "sendDocuments", "sessionKey", "additionalEmail", "externalEmail", "inviteEmail", "secSignIdName", "signerIdentifier" };

	private Long portfolioId;
	private Long portfolioStepId;
	private Long wrkflSgnrPatternId;
	private Long procurationPatternId;
	private Long placeholderId;
	private Long genericUserGroupId;
	private Long externalGroupId;
	private Boolean active;
	private Boolean primarySigner;
	private Boolean informSignerAtEnd;
	private Boolean sendDocuments;
	private String sessionKey;
	private String additionalEmail;
	private String externalEmail;
	private String inviteEmail;
	private String secSignIdName;
	private String signerIdentifier;

	/**
	 * Returns this class's array, not the inherited one, so only names listed above count as
	 * attributes.
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getPortfolioId() { return portfolioId; }
	public void setPortfolioId(Long portfolioId) { this.portfolioId = portfolioId; }
	public Long getPortfolioStepId() { return portfolioStepId; }
	public void setPortfolioStepId(Long portfolioStepId) { this.portfolioStepId = portfolioStepId; }
	public Long getWrkflSgnrPatternId() { return wrkflSgnrPatternId; }
	public void setWrkflSgnrPatternId(Long wrkflSgnrPatternId) { this.wrkflSgnrPatternId = wrkflSgnrPatternId; }
	public Long getProcurationPatternId() { return procurationPatternId; }
	public void setProcurationPatternId(Long procurationPatternId) { this.procurationPatternId = procurationPatternId; }
	public Long getPlaceholderId() { return placeholderId; }
	public void setPlaceholderId(Long placeholderId) { this.placeholderId = placeholderId; }
	public Long getGenericUserGroupId() { return genericUserGroupId; }
	public void setGenericUserGroupId(Long genericUserGroupId) { this.genericUserGroupId = genericUserGroupId; }
	public Long getExternalGroupId() { return externalGroupId; }
	public void setExternalGroupId(Long externalGroupId) { this.externalGroupId = externalGroupId; }
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
	public Boolean getPrimarySigner() { return primarySigner; }
	public void setPrimarySigner(Boolean primarySigner) { this.primarySigner = primarySigner; }
	public Boolean getInformSignerAtEnd() { return informSignerAtEnd; }
	public void setInformSignerAtEnd(Boolean informSignerAtEnd) { this.informSignerAtEnd = informSignerAtEnd; }
	public Boolean getSendDocuments() { return sendDocuments; }
	public void setSendDocuments(Boolean sendDocuments) { this.sendDocuments = sendDocuments; }
	public String getSessionKey() { return sessionKey; }
	public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
	public String getAdditionalEmail() { return additionalEmail; }
	public void setAdditionalEmail(String additionalEmail) { this.additionalEmail = additionalEmail; }
	public String getExternalEmail() { return externalEmail; }
	public void setExternalEmail(String externalEmail) { this.externalEmail = externalEmail; }
	public String getInviteEmail() { return inviteEmail; }
	public void setInviteEmail(String inviteEmail) { this.inviteEmail = inviteEmail; }
	public String getSecSignIdName() { return secSignIdName; }
	public void setSecSignIdName(String secSignIdName) { this.secSignIdName = secSignIdName; }
	public String getSignerIdentifier() { return signerIdentifier; }
	public void setSignerIdentifier(String signerIdentifier) { this.signerIdentifier = signerIdentifier; }

	/** A portfolio's signer keeps its step under portfolioStepId. */
	@Override
	public Long getWorkflowStepId() { return getPortfolioStepId(); }
	/**
	 * StepId, WorkflowStepId and PortfolioStepId all read portfolioStepId; setStepId therefore
	 * moves the signer to another portfolio step.
	 */
	public Long getStepId() { return getPortfolioStepId(); }
	public void setStepId(Long stepId) { setPortfolioStepId(stepId); }
	/**
	 * Both IDs are the inherited Entity id; there is no separate signer ID field.
	 */
	public Long getStepSignerId() { return getId(); }
	public Long getSignerId() { return getId(); }
	/**
	 * Returns the value of getSignerType from the superclass under a second name; it stores
	 * nothing of its own.
	 */
	public Integer getSignerTypeId() { return getSignerType(); }
	public void setSignerPatternId(Long signerPatternId) { setWrkflSgnrPatternId(signerPatternId); }
	/**
	 * Passes the array to setFieldsToUpdate unchanged, so the names must match those in
	 * attributeNames.
	 */
	public void setPropertiesToUpdate(String[] properties) { setFieldsToUpdate(properties); }
	/**
	 * A null primarySigner counts as false, so an unset flag never makes a signer primary.
	 */
	public boolean isPrimary() { return Boolean.TRUE.equals(primarySigner); }
	public boolean isExternalUser() { return isExternal(); }
	/**
	 * True when any of the three group IDs is set. The user group ID comes from the superclass,
	 * the other two from this class.
	 */
	public boolean isGrouped() { return getUserGroupId() != null || genericUserGroupId != null || externalGroupId != null; }

	/** Whether both stand for the same person: the same user, SecSignID or e-mail address. */
	public boolean matches(WflPfStepSigner other)
	{
		return other != null && (getUserIdId() != null && getUserIdId().equals(other.getUserIdId())
			|| getSecSignId() != null && getSecSignId().equalsIgnoreCase(other.getSecSignId())
			|| getEmail() != null && getEmail().equalsIgnoreCase(other.getEmail()));
	}

	/** The signer for log and error messages: the name or SecSignID, with the e-mail address if asked. */
	public String describe(boolean withEmail)
	{
		String name = getSignerName() != null ? getSignerName() : getSecSignId() != null ? getSecSignId() : String.valueOf(getId());
		return withEmail && getEmail() != null ? name + " <" + getEmail() + ">" : name;
	}
}
