/*
 * Configures an alert for an organisation: its type, mail recipients, subject and text. setOrg
 * keeps orgId in step with the org object. validate runs the inherited checks and then bounds the
 * length of each mail and text field.
 */
package welroren.bo;

import seltato.Entity;
import seltato.FieldValidationException;

public class AlertAdmin extends Entity {

	private static final long serialVersionUID = 100013L;

	private Long alertTypeId;

	private String alertName;

	private Long orgId;

	private String mailTo;

	private String mailCC;

	private String mailSubject;

	private String alertText;

	private Org org;
	
	/**
	 * Lower-case names; validate reports errors under the same spelling. alertName is not listed.
	 */
	private static final String[] attributeNames = { "alertTypeId", "orgId", "mailTo", "mailCC", "mailSubject", "alertText" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getAlertTypeId() {
		return alertTypeId;
	}

	public void setAlertTypeId(Long alertTypeId) {
		this.alertTypeId = alertTypeId;
	}

	public String getAlertName() {
		return alertName;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailCC() {
		return mailCC;
	}

	public void setMailCC(String mailCC) {
		this.mailCC = mailCC;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getAlertText() {
		return alertText;
	}

	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}

	/**
	 * After this call orgId matches the given org's id, or is null when org is null.
	 */
	public void setOrg(Org org) {
		this.org = org;
		setOrgId(org != null ? org.getOrgId() : null);
	}

	@Override
	public void validate() throws FieldValidationException {
		super.validate();
		String v = getMailTo();
		if (v != null && v.length() > 512)
			throw new FieldValidationException(this, "mailTo", BoErrorType.TOO_LONG);
		v = getMailCC();
		if (v != null && v.length() > 512)
			throw new FieldValidationException(this, "mailCC", BoErrorType.TOO_LONG);
		v = getMailSubject();
		if (v != null && v.length() > 512)
			throw new FieldValidationException(this, "mailSubject", BoErrorType.TOO_LONG);
		v = getAlertText();
		if (v != null && v.length() > 1024)
			throw new FieldValidationException(this, "alertText", BoErrorType.TOO_LONG);
	}

}
