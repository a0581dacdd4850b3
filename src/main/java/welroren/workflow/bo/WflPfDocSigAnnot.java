/*
 * Holds a signature position on one document of a started portfolio. The portfolio, its step and
 * the document are kept as numeric IDs, together with the annotation XML, an annotation string, a
 * comment, a required flag and a signer index. DocumentId is a second name for workflDocumentId.
 */
package welroren.workflow.bo;

import seltato.Entity;

/** A signature annotation (signature position) on a document of a portfolio step. */
public class WflPfDocSigAnnot extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Eight stored names; DocumentId is not among them because it reads and writes
	 * workflDocumentId.
	 */
	private static final String[] attributeNames = { "portfolioId", "portfolioStepId", "workflDocumentId", "annotationXml", "comment", "required", "sigAnnotation", "signerIndex" };

	private Long portfolioId;
	private Long portfolioStepId;
	private Long workflDocumentId;
	private String annotationXml;
	private String comment;
	/**
	 * May be null when unset; a null value unboxed in a condition throws NullPointerException.
	 */
	private Boolean required;
	private String sigAnnotation;
	private String signerIndex;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getPortfolioId() { return portfolioId; }
	public void setPortfolioId(Long portfolioId) { this.portfolioId = portfolioId; }
	public Long getPortfolioStepId() { return portfolioStepId; }
	public void setPortfolioStepId(Long portfolioStepId) { this.portfolioStepId = portfolioStepId; }
	public Long getWorkflDocumentId() { return workflDocumentId; }
	public void setWorkflDocumentId(Long workflDocumentId) { this.workflDocumentId = workflDocumentId; }
	public String getAnnotationXml() { return annotationXml; }
	public void setAnnotationXml(String annotationXml) { this.annotationXml = annotationXml; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public Boolean getRequired() { return required; }
	public void setRequired(Boolean required) { this.required = required; }
	public String getSigAnnotation() { return sigAnnotation; }
	public void setSigAnnotation(String sigAnnotation) { this.sigAnnotation = sigAnnotation; }
	public String getSignerIndex() { return signerIndex; }
	public void setSignerIndex(String signerIndex) { this.signerIndex = signerIndex; }

	/**
	 * Both accessors go through workflDocumentId, so a value set under either name is read back
	 * under both.
	 */
	public Long getDocumentId() { return getWorkflDocumentId(); }
	public void setDocumentId(Long documentId) { setWorkflDocumentId(documentId); }
}
