/*
 * Describes a document upload requested in a portfolio step: its index, name and required flag,
 * the portfolio and step IDs, and, once supplied, the uploaded file name and bytes. The accessors
 * for the last four fields sit in the extra section. required has no is accessor, so an unset flag
 * reads as null.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfUpldDoc extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "index", "name", "required", "portfolioId", "stepId", "fileName", "document" };

	/**
	 * A Long here, unlike the Integer index used by WorkflDocument.
	 */
	private Long index;
	private String name;
	private Boolean required;
	private Long portfolioId;
	private Long stepId;
	private String fileName;
	private byte[] document;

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
	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	/** The name of the file uploaded for this request, null until one is uploaded. */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getDocument() {
		// Returns the array as held. fileName and document are set separately, so one may be
		// present without the other.
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}
//-- end extra
}
