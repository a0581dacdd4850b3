/*
 * Lookup entity for alert types that carries only a description attribute; changes to it are not
 * audited.
 */
package welroren.bo;

import seltato.Entity;

public class AlertType extends Entity {

	private static final long serialVersionUID = 20211024001L;

	private static final String[] attributeNames = { "description" };
	
	@Override
	public boolean isAuditable() {
		return false;
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
