package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfUpldDoc extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "index", "name", "required" };

	private Long index;
	private String name;
	private Boolean required;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfUpldDocId() {
		return getId();
	}

	public void setWorkflPfUpldDocId(Long id) {
		setId(id);
	}

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

//-- extra
//-- end extra
}
