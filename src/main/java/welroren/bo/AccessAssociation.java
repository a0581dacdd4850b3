/*
 * Abstract base for a link from a source entity to a target entity, with an enabled flag that
 * starts false; subclasses supply both ends and the key attribute.
 */
package welroren.bo;

import seltato.Entity;

public abstract class AccessAssociation extends Entity {

	private static final long serialVersionUID = 100014L;

	protected Boolean enabled = false;

	protected AccessAssociation() {
		// not to be instantiated
	}

	@Override
	public String[] getExcludedAttributes() {
		return new String[] {};
	}

	public abstract Entity getSource();
	public abstract Entity getTarget();

	@Override
	public abstract String getKeyAttribute();
	
	@Override
	public String toString() {
		// Either end may be null; string concatenation then prints "null", as in "null -> X".
		Entity source = getSource();
		Entity target = getTarget();
		return source+" -> "+target;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
