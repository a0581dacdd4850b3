/*
 * Names one remote signature provider type; like the other Entity classes its ID is the base ID,
 * reached here through getRemSigProvTypeId and setRemSigProvTypeId.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class RemSigProvType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name" };

	private String name;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getRemSigProvTypeId() {
		return getId();
	}

	public void setRemSigProvTypeId(Long id) {
		setId(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

//-- extra
//-- end extra
}
