/*
 * Entity whose four attributes, listed in attributeNames and returned by defAttributes, are the
 * org ID, the user ID, the creation date and the LTA short name; the accessors only store and
 * return them.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;

/**
 * Certificate configuration of an org: the org's short name put into LTA certificates, who saved it and when.
 */
public class CertificateConf extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "userId", "creationDate", "orgShortNameLTA" };

	private Long orgId;
	private Long userId;
	private Date creationDate;
	private String orgShortNameLTA;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * The accessor drops the LTA suffix of the field and attribute name; both it and
	 * setOrgShortName read and write orgShortNameLTA.
	 */
	public String getOrgShortName() {
		return orgShortNameLTA;
	}

	public void setOrgShortName(String orgShortNameLTA) {
		this.orgShortNameLTA = orgShortNameLTA;
	}
}
