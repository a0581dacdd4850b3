/*
 * Extends SecSignID with four shadow fields, the id of the account it refers to, an action type, a
 * creator id and a creation date, and keeps a reference to a SecSignID object. isWritable returns
 * false and the key is secSignIdId alone. validate runs every parent check first, then requires
 * the four shadow fields.
 */
package welroren.mobile.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SecSignIDShadow extends SecSignID {
	
	private static final long serialVersionUID = 20190114001L;
	
	@Override
	public boolean isWritable() {
		return false;
	}
	
	@Override
	public String keyAttributeList() {
		return "secSignIdId";
	}
	
	@Override
	public void validate() throws FieldValidationException {
		super.validate();
		// getSecSignIdId is overridden below to read the stored secSignIdId rather than the
		// inherited id, so this checks the referenced id.
		if (getSecSignIdId() == null) {
			throw new FieldValidationException(this, "secSignIdId", BoErrorType.REQUIRED);
		}
		if (getShadowActionType() == null) {
			throw new FieldValidationException(this, "shadowActionType", BoErrorType.REQUIRED);
		}
		if (getShadowCreatedBy() == null) {
			throw new FieldValidationException(this, "shadowCreatedBy", BoErrorType.REQUIRED);
		}
		if (getShadowDateCreated() == null) {
			throw new FieldValidationException(this, "shadowDateCreated", BoErrorType.REQUIRED);
		}
	}
	
	@Override
	public String[] defAttributes() {
		// Built once and cached in a static field shared by all instances: the four shadow names
		// first, then the 28 parent names, giving 32 entries in that order.
		if (allAttributeNames == null) {
			allAttributeNames = Stream
				.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes()))
				.toArray(String[]::new);
		}
		return allAttributeNames;
	}
	
	/**
	 * @return the secSignIdId
	 */
	public Long getSecSignIdId() {
		return secSignIdId;
	}
	/**
	 * @param secSignIdId the secSignIdId to set
	 */
	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}
	/**
	 * @return the shadowActionType
	 */
	public Integer getShadowActionType() {
		return shadowActionType;
	}
	/**
	 * @param shadowActionType the shadowActionType to set
	 */
	public void setShadowActionType(Integer shadowActionType) {
		this.shadowActionType = shadowActionType;
	}
	/**
	 * @return the shadowCreatedBy
	 */
	public Long getShadowCreatedBy() {
		return shadowCreatedBy;
	}
	/**
	 * @param shadowCreatedBy the shadowCreatedBy to set
	 */
	public void setShadowCreatedBy(Long shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}
	/**
	 * @return the shadowDateCreated
	 */
	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}
	/**
	 * @param shadowDateCreated the shadowDateCreated to set
	 */
	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}
	
	public SecSignID getSecSignId() {
		return secSignId;
	}
	
	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}
	
	private Long secSignIdId;
	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Date shadowDateCreated;
	/**
	 * It appears in neither attribute list, unlike secSignIdId.
	 */
	private SecSignID secSignId;
	private static String[] allAttributeNames = null;
	/**
	 * These come first in defAttributes; secSignIdId here is also the only key attribute.
	 */
	private static final String[] shadowAttributeNames = {
		"shadowCreatedBy",
		"shadowDateCreated",
		"shadowActionType",
		"secSignIdId"
	};
}
