/*
 * Holds one signature image as an entity: image bytes or a text, a type key, a fixed flag, owner
 * and organisation keys, the modifier and the creation date, all named in attributeNames.
 * setTableNames hands the base class a single comma-separated string, so {"A", "B"} becomes "A,
 * B".
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A signature image of a user: the image data or a text, its type and whether it is fixed.
 */
public class SigImg extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userIdId;
	private Integer sigImgTypeId;
	private byte[] imageData;
	private String text;
	private Boolean fixed;
	private Long orgId;
	private Long modifiedBy;
	private Date dateCreated;

	private static final String[] attributeNames = { "userIdId", "sigImgTypeId", "imageData", "text", "fixed", "orgId", "modifiedBy", "dateCreated" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Writes the base id, so the signature image key is the same key the base class holds; no
	 * separate sigImgId field exists.
	 */
	public void setSigImgId(Long sigImgId) { setId(sigImgId); }
	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }
	public Integer getSigImgTypeId() { return sigImgTypeId; }
	public void setSigImgTypeId(Integer sigImgTypeId) { this.sigImgTypeId = sigImgTypeId; }
	public byte[] getImageData() { return imageData; }
	public void setImageData(byte[] imageData) { this.imageData = imageData; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	/**
	 * A null fixed counts as false, so only an explicit TRUE makes this return true.
	 */
	public boolean isFixed() { return Boolean.TRUE.equals(fixed); }
	public void setFixed(Boolean fixed) { this.fixed = fixed; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getModifiedBy() { return modifiedBy; }
	@Override
	public Date getDateCreated() { return dateCreated; }
	public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }

	/** The tables the pattern reads, joined. */
	public void setTableNames(String[] tableNames) { setTableName(String.join(", ", tableNames)); }
}
