/*
 * A snapshot row for a contingent: it copies the count fields of UserContingent, simpleSig through
 * identification, under the same names and types, next to the contingent ID, a date and the user's
 * ID and name. orgId, createdBy, admin, confirmRequired and invitecode have no counterpart here.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A change of a user contingent: who changed it when, and the numbers it was given.
 */
public class UsrCntngntHistry extends Entity {

	private static final long serialVersionUID = 20240101014L;

	/**
	 * Names all fifteen fields in declaration order; the spelling userIdID, with a capital D,
	 * matches the field and differs from the userIdId used in classes such as UserReminder.
	 */
	private static final String[] attributeNames = { "userContingentId", "dateCreated", "userIdID", "username", "simpleSig",
			"advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig",
			"qualifiedRmtSig", "qualifiedRmtSeal", "identification" };

	private Long userContingentId;
	private Date dateCreated;
	private Long userIdID;
	/**
	 * username is a plain String next to userIdID; nothing in this class keeps the two in step, so
	 * each must be set on its own.
	 */
	private String username;
	/**
	 * As in UserContingent, each count is a nullable Long, so null and zero stay distinct, and
	 * both must be handled when a record is compared with the contingent.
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

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserContingentId() { return userContingentId; }
	public void setUserContingentId(Long userContingentId) { this.userContingentId = userContingentId; }
	@Override
	public Date getDateCreated() { return dateCreated; }
	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }
	public Long getUserIdID() { return userIdID; }
	public void setUserIdID(Long userIdID) { this.userIdID = userIdID; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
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
}
