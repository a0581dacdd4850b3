/*
 * Logs that a document check was confirmed at a given date, linking to that check by its ID. The
 * accessors for both fields sit in the extra section.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfDocChLog extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "docCheckId", "checkedDate" };

	private Long docCheckId;
	private java.util.Date checkedDate;


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfDocChLogId() {
		return getId();
	}

	public void setWorkflPfDocChLogId(Long id) {
		setId(id);
	}

//-- extra
	/** The document check that this entry confirms. */
	public Long getDocCheckId() {
		return docCheckId;
	}

	public void setDocCheckId(Long docCheckId) {
		this.docCheckId = docCheckId;
	}

	public java.util.Date getCheckedDate() {
		// Returns the stored Date object itself, and the setter stores the reference it is given,
		// so changing either Date changes this entry.
		return checkedDate;
	}

	public void setCheckedDate(java.util.Date checkedDate) {
		this.checkedDate = checkedDate;
	}
//-- end extra
}
