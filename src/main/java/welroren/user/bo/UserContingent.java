/*
 * Carries one contingent record: the organisation, who created it and when, the nullable counts,
 * its administrator, whether assignments need confirming, and an invite code. UsrCntngntAssign and
 * UsrCntngntHistry rows carry its ID in their userContingentId field, which is the value
 * getUserContingentId returns.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A contingent of signatures, seals and identifications an organisation grants: the numbers of
 * simple, advanced and qualified signatures (local and remote), seals and identifications. A
 * sign-up configuration keeps one as the template that every user who signs up gets a copy of,
 * administered by the user and confirmed with an invite code.
 */
public class UserContingent extends Entity {

	private static final long serialVersionUID = 20240101012L;

	/**
	 * Names all seventeen fields in declaration order; the record's own ID is not listed, because
	 * it is inherited and reached through getId.
	 */
	private static final String[] attributeNames = { "orgId", "dateCreated", "createdBy", "simpleSig", "advancedSig", "advancedSeal",
			"qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal",
			"identification", "admin", "confirmRequired", "invitecode" };

	private Long orgId;
	private Date dateCreated;
	private Long createdBy;
	/**
	 * Each count is a nullable Long, so an unset count (null) is kept apart from zero; code that
	 * adds to or compares a count must handle null before unboxing.
	 */
	private Long simpleSig;
	private Long advancedSig;
	private Long advancedSeal;
	private Long qualifiedSealId;
	private Long qualifiedSig;
	private Long qualifiedSeal;
	private Long simpleRmtSig;
	private Long advancedRmtSig;
	private Long qualifiedRmtSig;
	private Long qualifiedRmtSeal;
	private Long identification;
	private Long admin;
	/**
	 * confirmRequired is a Boolean object and may be null, which a plain if on it would turn into
	 * a NullPointerException.
	 */
	private Boolean confirmRequired;
	private String invitecode;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * No field backs the contingent ID: the getter and setter pass straight to the inherited getId
	 * and setId, so both names read and write one value.
	 */
	public Long getUserContingentId() { return getId(); }
	public void setUserContingentId(Long id) { setId(id); }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	@Override
	public Date getDateCreated() { return dateCreated; }
	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
	public Long getCreatedBy() { return createdBy; }
	public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }
	public Long getSimpleSig() { return simpleSig; }
	public void setSimpleSig(Long simpleSig) { this.simpleSig = simpleSig; }
	public Long getAdvancedSig() { return advancedSig; }
	public void setAdvancedSig(Long advancedSig) { this.advancedSig = advancedSig; }
	public Long getAdvancedSeal() { return advancedSeal; }
	public void setAdvancedSeal(Long advancedSeal) { this.advancedSeal = advancedSeal; }
	public Long getQualifiedSealId() { return qualifiedSealId; }
	public void setQualifiedSealId(Long qualifiedSealId) { this.qualifiedSealId = qualifiedSealId; }
	public Long getQualifiedSig() { return qualifiedSig; }
	public void setQualifiedSig(Long qualifiedSig) { this.qualifiedSig = qualifiedSig; }
	public Long getQualifiedSeal() { return qualifiedSeal; }
	public void setQualifiedSeal(Long qualifiedSeal) { this.qualifiedSeal = qualifiedSeal; }
	public Long getSimpleRmtSig() { return simpleRmtSig; }
	public void setSimpleRmtSig(Long simpleRmtSig) { this.simpleRmtSig = simpleRmtSig; }
	public Long getAdvancedRmtSig() { return advancedRmtSig; }
	public void setAdvancedRmtSig(Long advancedRmtSig) { this.advancedRmtSig = advancedRmtSig; }
	public Long getQualifiedRmtSig() { return qualifiedRmtSig; }
	public void setQualifiedRmtSig(Long qualifiedRmtSig) { this.qualifiedRmtSig = qualifiedRmtSig; }
	public Long getQualifiedRmtSeal() { return qualifiedRmtSeal; }
	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) { this.qualifiedRmtSeal = qualifiedRmtSeal; }
	public Long getIdentification() { return identification; }
	public void setIdentification(Long identification) { this.identification = identification; }
	/** @return the user ID of the contingent's administrator */
	public Long getAdmin() { return admin; }
	public void setAdmin(Long admin) { this.admin = admin; }
	public Boolean getConfirmRequired() { return confirmRequired; }
	public void setConfirmRequired(Boolean confirmRequired) { this.confirmRequired = confirmRequired; }
	/** @return the code with which users are invited to the contingent */
	public String getInvitecode() { return invitecode; }
	public void setInvitecode(String invitecode) { this.invitecode = invitecode; }
}
