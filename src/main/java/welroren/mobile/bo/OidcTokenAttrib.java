package welroren.mobile.bo;

import seltato.Entity;

/**
 * A claim of the ID tokens the OpenID Connect provider issues: its name, and where its value
 * comes from - an LDAP attribute (extLdapDirId and srcAttrName), a local attribute of the user
 * (srcAttrName without directory), a person data type (srcPersonDataTypeId) or a fixed value.
 * mbrSubgroups includes the memberships of subgroups in a group claim. Fixed claims are built in.
 */
public class OidcTokenAttrib extends Entity {

	private static final long serialVersionUID = 20240101008L;

	private static final String[] attributeNames = { "orgId", "name", "extLdapDirId", "srcAttrName",
			"srcPersonDataTypeId", "fixedAttrValue", "fixed", "mbrSubgroups" };

	private Long orgId;
	private String name;
	private Long extLdapDirId;
	private String srcAttrName;
	private Long srcPersonDataTypeId;
	private String fixedAttrValue;
	private Boolean fixed;
	private Boolean mbrSubgroups;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }
	public Long getExtLdapDirId() { return extLdapDirId; }
	public void setExtLdapDirId(Long extLdapDirId) { this.extLdapDirId = extLdapDirId; }
	public String getSrcAttrName() { return srcAttrName; }
	public void setSrcAttrName(String srcAttrName) { this.srcAttrName = srcAttrName; }
	public Long getSrcPersonDataTypeId() { return srcPersonDataTypeId; }
	public void setSrcPersonDataTypeId(Long srcPersonDataTypeId) { this.srcPersonDataTypeId = srcPersonDataTypeId; }
	public String getFixedAttrValue() { return fixedAttrValue; }
	public void setFixedAttrValue(String fixedAttrValue) { this.fixedAttrValue = fixedAttrValue; }
	public Boolean getFixed() { return fixed; }
	public void setFixed(Boolean fixed) { this.fixed = fixed; }
	public Boolean getMbrSubgroups() { return mbrSubgroups; }
	public void setMbrSubgroups(Boolean mbrSubgroups) { this.mbrSubgroups = mbrSubgroups; }
}
