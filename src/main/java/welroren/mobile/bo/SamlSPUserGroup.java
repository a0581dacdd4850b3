/*
 * Associates a user group with a SAML service provider through their two ids, both of which
 * validate requires. It extends AccessAssociation, uses the pair as its key attribute, and returns
 * null from getSource and getTarget.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;

public class SamlSPUserGroup extends AccessAssociation {

	private static final long serialVersionUID = 20171016001L;
	private Long userGroupId;
	private Long samlServiceProvId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {	
		// userGroupId is checked first, so when both ids are missing only its error is reported.
		if (getUserGroupId() == null) {
			throw new FieldValidationException(this, "userGroupId", BoErrorType.REQUIRED);
		}
		if (getSamlServiceProvId() == null) {
			throw new FieldValidationException(this, "samlServiceProvID", BoErrorType.REQUIRED);
		}
	}
	/**
	 * @return the userGroupId
	 */
	public Long getUserGroupId() {
		return userGroupId;
	}

	/**
	 * @param userGroupId
	 *            the userGroupId to set
	 */
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	/**
	 * @return the samlServiceProvId
	 */
	public Long getSamlServiceProvId() {
		return samlServiceProvId;
	}

	/**
	 * @param samlServiceProvId
	 *            the samlServiceProvId to set
	 */
	public void setSamlServiceProvId(Long samlServiceProvId) {
		this.samlServiceProvId = samlServiceProvId;
	}
	
	@Override
	public String getKeyAttribute() {
		// The key names both ids, comma separated, in the same order validate checks them.
		return "userGroupId,samlServiceProvID";
	}
	
	@Override
	public Entity getSource() {
		return null;
	}
	@Override
	public Entity getTarget() {
		return null;
	}
	
	private static final String[] attributeNames = {
		"userGroupId",
		"SamlServiceProvID"
	};
}
