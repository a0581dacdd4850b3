/*
 * Extends Contact with a shadow entry: the id of the contact it belongs to, an action type, who
 * created it and when, and an organisation id. validate adds these five as required on top of the
 * Contact rules. The attribute list puts the shadow names before the inherited Contact names.
 * Shadows are keyed by contactID and are not audited.
 */
package welroren.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import seltato.FieldValidationException;

import welroren.mobile.bo.SecSignID;

public class ContactShadow extends Contact {
	private static final long serialVersionUID = 20230505001L;

	private static final String[] shadowAttributeNames = { "shadowCreatedBy", "shadowDateCreated", "shadowActionType", "shadowOrgId", "contactID" };

	/**
	 * Static, so one array is shared by every instance; it stays null until the first
	 * defAttributes call fills it.
	 */
	private static String[] cachedAttributeNames;

	private Long contactId;

	private Integer shadowActionType;

	private Long shadowCreatedBy;

	private Date shadowDateCreated;

	private Long shadowOrgId;

	/**
	 * Held alongside the shadow data, but it is not in the attribute list and validate does not
	 * check it.
	 */
	private SecSignID secSignId;

	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public String getKeyAttribute() {
		return "contactID";
	}

	@Override
	public void validate() throws FieldValidationException {
		super.validate();
		if (getContactId() == null)
			throw new FieldValidationException(this, "contactId", BoErrorType.REQUIRED);
		if (getShadowActionType() == null)
			throw new FieldValidationException(this, "shadowActionType", BoErrorType.REQUIRED);
		if (getShadowCreatedBy() == null)
			throw new FieldValidationException(this, "shadowCreatedBy", BoErrorType.REQUIRED);
		if (getShadowDateCreated() == null)
			throw new FieldValidationException(this, "shadowDateCreated", BoErrorType.REQUIRED);
		if (getShadowOrgId() == null)
			throw new FieldValidationException(this, "shadowOrgId", BoErrorType.REQUIRED);
	}

	@Override
	public String[] defAttributes() {
		if(cachedAttributeNames == null)
			cachedAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes()))
	                .toArray(String[]::new);
		return cachedAttributeNames;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}
	
	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public Integer getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Integer shadowActionType) {
		this.shadowActionType = shadowActionType;
	}

	public Long getShadowCreatedBy() {
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(Long shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getShadowOrgId() {
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		this.shadowOrgId = shadowOrgId;
	}

}
