/*
 * Holds one document pattern's name and its flags for initials, signatures, signing, visibility
 * and external access, as plain data on top of Entity. Each flag is a nullable Boolean whose get
 * accessor returns it exactly as stored. Five of them (externalAccessAllowed, externalSignable,
 * externalVisible, signable and visible) also have an is accessor that turns null into false. The
 * record's ID lives in Entity and is reached through getWorkflDocPatternId and
 * setWorkflDocPatternId.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflDocPattern extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each entry spells one field of this class, in declaration order, and each field has a
	 * get/set pair of the same name.
	 */
	private static final String[] attributeNames = { "allowInitial", "allowSignature", "name", "externalAccessAllowed", "externalSignable", "externalVisible", "signable", "visible" };

	private Boolean allowInitial;
	private Boolean allowSignature;
	private String name;
	private Boolean externalAccessAllowed;
	private Boolean externalSignable;
	private Boolean externalVisible;
	private Boolean signable;
	private Boolean visible;

	@Override
	public String[] defAttributes() {
		// Every call and every instance get this same array object, not a fresh one.
		return attributeNames;
	}

	public Long getWorkflDocPatternId() {
		// Delegates to Entity's ID, so this getter and getId return the same value.
		return getId();
	}

	public void setWorkflDocPatternId(Long id) {
		setId(id);
	}

	/**
	 * allowInitial and allowSignature have no is accessor, so callers get null while they are
	 * unset and must allow for it.
	 */
	public Boolean getAllowInitial() {
		return allowInitial;
	}

	public void setAllowInitial(Boolean allowInitial) {
		this.allowInitial = allowInitial;
	}

	public Boolean getAllowSignature() {
		return allowSignature;
	}

	public void setAllowSignature(Boolean allowSignature) {
		this.allowSignature = allowSignature;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getExternalAccessAllowed() {
		return externalAccessAllowed;
	}

	public boolean isExternalAccessAllowed() {
		// Boolean.TRUE.equals gives false for both null and FALSE, so an unset flag reads as false
		// here while getExternalAccessAllowed still returns null.
		return Boolean.TRUE.equals(externalAccessAllowed);
	}

	public void setExternalAccessAllowed(Boolean externalAccessAllowed) {
		this.externalAccessAllowed = externalAccessAllowed;
	}

	public Boolean getExternalSignable() {
		return externalSignable;
	}

	public boolean isExternalSignable() {
		return Boolean.TRUE.equals(externalSignable);
	}

	public void setExternalSignable(Boolean externalSignable) {
		this.externalSignable = externalSignable;
	}

	public Boolean getExternalVisible() {
		return externalVisible;
	}

	public boolean isExternalVisible() {
		return Boolean.TRUE.equals(externalVisible);
	}

	public void setExternalVisible(Boolean externalVisible) {
		this.externalVisible = externalVisible;
	}

	public Boolean getSignable() {
		return signable;
	}

	public boolean isSignable() {
		return Boolean.TRUE.equals(signable);
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public Boolean getVisible() {
		return visible;
	}

	public boolean isVisible() {
		return Boolean.TRUE.equals(visible);
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

//-- extra
//-- end extra
}
