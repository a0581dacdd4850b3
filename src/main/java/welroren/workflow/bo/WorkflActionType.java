package welroren.workflow.bo;

import seltato.Entity;

public class WorkflActionType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "typeCode" };

	private Integer typeCode;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflActionTypeId() {
		return getId();
	}

	public void setWorkflActionTypeId(Long id) {
		setId(id);
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Integer typeCode) {
		this.typeCode = typeCode;
	}

//-- extra
	/**
	 * Workflow action types by their type code: 3 is the local advanced signature, 8 the remote
	 * advanced signature.
	 */
	public enum Action {
		ADVANCED_SIGNATURE(3L),
		ADVANCED_REMOTE_SIGNATURE(8L);

		private final Long id;

		Action(Long id) {
			this.id = id;
		}

		public Long getId() {
			return this.id;
		}
	}

//-- end extra
}
