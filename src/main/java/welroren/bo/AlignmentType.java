/*
 * Lookup entity for alignment types, keyed by alignmentTypeId and carrying a description; it can't
 * be edited and changes are not audited.
 */
package welroren.bo;

import seltato.Entity;

public class AlignmentType extends Entity
{

	private static final long serialVersionUID = 20231102001L;

	private static final String[] attributeNames = { "alignmentTypeId", "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public String getKeyAttribute() {
		return "alignmentTypeId";
	}
}
