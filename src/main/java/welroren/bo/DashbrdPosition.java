/*
 * Lookup entity keyed by dashbrdPositionId that holds a description; it can't be edited and
 * changes are not audited.
 */
package welroren.bo;

import seltato.Entity;

public class DashbrdPosition extends Entity
{

	private static final long serialVersionUID = 20240208001L;

	private static final String[] attributeNames = { "dashbrdPositionId", "description" };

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
		return "dashbrdPositionId";
	}
}
