/*
 * Holds one SAML response attribute of an org: its name and format type id, a source attribute
 * name with its directory and personal data type ids, a fixed value, and the fixedType and
 * multiValue flags. defAttributes returns the list at the end of the class, and validate checks
 * four fields in order, throwing on the first failure.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SamlRespAttrib extends Entity {

	private static final long serialVersionUID = 20210510001L;
	private Long orgId;
	private Long attrFrmtTypeId;
	private Long extLdapDirId;
	private String sourceAttrName;
	private Long srcPersDataTypeId;
	private String fixedAttrValue;
	private Boolean fixedType;
	private Boolean multiValue;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws FieldValidationException {
		// getName is not overridden here, so Name comes from the inherited accessor; it must be
		// present and at most 255 characters.
		String name = getName();
		if (name == null) {
			throw new FieldValidationException(this, "Name", BoErrorType.REQUIRED);
		}
		if (name.length() > 255) {
			throw new FieldValidationException(this, "Name", BoErrorType.TOO_LONG);
		}
		// SourceAttrName and FixedAttrValue are optional and only capped at 255; either may be
		// null.
		String sourceAttrName = getSourceAttrName();
		if (sourceAttrName != null && sourceAttrName.length() > 255) {
			throw new FieldValidationException(this, "SourceAttrName", BoErrorType.TOO_LONG);
		}
		String fixedAttrValue = getFixedAttrValue();
		if (fixedAttrValue != null && fixedAttrValue.length() > 255) {
			throw new FieldValidationException(this, "FixedAttrValue", BoErrorType.TOO_LONG);
		}
		// FixedType is checked last, so an entity with an overlong name and no FixedType reports
		// the name error first.
		if (getFixedType() == null) {
			throw new FieldValidationException(this, "FixedType", BoErrorType.REQUIRED);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getAttrFrmtTypeId() {
		return attrFrmtTypeId;
	}

	public void setAttrFrmtTypeId(Long attrFrmtTypeId) {
		this.attrFrmtTypeId = attrFrmtTypeId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public String getSourceAttrName() {
		return sourceAttrName;
	}

	public void setSourceAttrName(String sourceAttrName) {
		this.sourceAttrName = sourceAttrName;
	}

	public Long getSrcPersDataTypeId() {
		return srcPersDataTypeId;
	}

	public void setSrcPersDataTypeId(Long srcPersDataTypeId) {
		this.srcPersDataTypeId = srcPersDataTypeId;
	}

	public String getFixedAttrValue() {
		return fixedAttrValue;
	}

	public void setFixedAttrValue(String fixedAttrValue) {
		this.fixedAttrValue = fixedAttrValue;
	}

	public Boolean getFixedType() {
		return fixedType;
	}

	public void setFixedType(Boolean fixedType) {
		this.fixedType = fixedType;
	}

	public Boolean getMultiValue() {
		return multiValue;
	}

	public void setMultiValue(Boolean multiValue) {
		this.multiValue = multiValue;
	}

	/**
	 * OrgId comes first here although validate does not check it; Name has no field in this class.
	 */
	private static final String[] attributeNames = {
		"OrgId",
		"Name",
		"AttrFrmtTypeId",
		"ExtLdapDirId",
		"SourceAttrName",
		"SrcPersDataTypeId",
		"FixedAttrValue",
		"FixedType",
		"MultiValue"
	};
}
