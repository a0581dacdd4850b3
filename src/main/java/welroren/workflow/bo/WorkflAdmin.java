package welroren.workflow.bo;

/**
 * The right to administer a workflow (template), held like a WorkflAccess right.
 */
public class WorkflAdmin extends WorkflAccess {

	private static final long serialVersionUID = 1L;

	public Long getWorkflAdminId() {
		return getId();
	}

	public void setWorkflAdminId(Long id) {
		setId(id);
	}
}
