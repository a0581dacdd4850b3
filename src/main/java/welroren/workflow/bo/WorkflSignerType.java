/*
 * Declares an entity type with no attributes: defAttributes returns an empty, shared name array.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflSignerType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
