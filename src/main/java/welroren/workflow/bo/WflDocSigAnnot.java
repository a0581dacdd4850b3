/*
 * Describes one signature annotation on a template document for one step. It holds the annotation
 * as XML and as a separate string, a comment, a required flag and a signer index. The step and
 * template document are kept only as numeric IDs.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflDocSigAnnot extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * These seven names are all the attributes of the class; the row ID comes from the inherited
	 * Entity id and is not listed.
	 */
	private static final String[] attributeNames = { "annotationXml", "comment", "required", "sigAnnotation", "signerIndex", "stepId", "templateDocId" };

	private String annotationXml;
	private String comment;
	/**
	 * Boxed, so it may be null; unboxing it directly in a condition throws NullPointerException,
	 * so callers should use Boolean.TRUE.equals.
	 */
	private Boolean required;
	private String sigAnnotation;
	/**
	 * Kept as a String, not a number, so comparisons are text comparisons: "10" sorts before "9".
	 */
	private String signerIndex;
	private Long stepId;
	private Long templateDocId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflDocSigAnnotId() {
		return getId();
	}

	public void setWflDocSigAnnotId(Long id) {
		setId(id);
	}

	public String getAnnotationXml() {
		return annotationXml;
	}

	public void setAnnotationXml(String annotationXml) {
		this.annotationXml = annotationXml;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getSigAnnotation() {
		return sigAnnotation;
	}

	public void setSigAnnotation(String sigAnnotation) {
		this.sigAnnotation = sigAnnotation;
	}

	public String getSignerIndex() {
		return signerIndex;
	}

	public void setSignerIndex(String signerIndex) {
		this.signerIndex = signerIndex;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Long getTemplateDocId() {
		return templateDocId;
	}

	public void setTemplateDocId(Long templateDocId) {
		this.templateDocId = templateDocId;
	}

//-- extra
//-- end extra
}
