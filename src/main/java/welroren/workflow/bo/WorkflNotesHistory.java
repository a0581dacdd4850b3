/*
 * Holds a single notes text as an entity, with its ID read and written through
 * getWorkflNotesHistoryId and setWorkflNotesHistoryId over Entity's ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflNotesHistory extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "notes" };

	private String notes;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflNotesHistoryId() {
		return getId();
	}

	public void setWorkflNotesHistoryId(Long id) {
		setId(id);
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

//-- extra
//-- end extra
}
