/*
 * Models one step of a signature portfolio with its stored settings and three in-memory links: the
 * next step, the previous step and the list of signers. Only the ten fields named in
 * attributeNames are stored attributes. next, previous and signers are transient and set by
 * callers. The step ID is read through getStepId or getEntityId, which both return Entity's ID;
 * this class has no setter for it.
 */
package welroren.workflow.bo;

import java.util.List;

import seltato.Entity;

/** A step of a signature portfolio: the action its signers take and how they confirm it. */
public class WorkflPfStep extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Matches the non-transient fields in declaration order.
	 */
	private static final String[] attributeNames = { "accessType", "actionOptionId", "completed", "note", "portfolioId", "sigMethod", "approverTypeId", "uploadNote", "welcomeNote", "workflowIndex" };

	private Long accessType;
	private Long actionOptionId;
	private Boolean completed;
	private String note;
	private Long portfolioId;
	private String sigMethod;
	private Long approverTypeId;
	private String uploadNote;
	private String welcomeNote;
	private Integer workflowIndex;

	/**
	 * setNext and setPrevious each change only this step, so linking a to b needs both
	 * a.setNext(b) and b.setPrevious(a); otherwise walking forward and walking back give different
	 * chains.
	 */
	private transient WorkflPfStep next;
	private transient WorkflPfStep previous;
	/**
	 * The list is stored and returned as the same reference, and stays null until setSigners is
	 * called.
	 */
	private transient List<WflPfStepSigner> signers;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Both getters return the same ID.
	 */
	public Long getStepId() { return getId(); }
	public Long getEntityId() { return getId(); }

	public Long getAccessType() { return accessType; }
	public void setAccessType(Long accessType) { this.accessType = accessType; }
	public Long getActionOptionId() { return actionOptionId; }
	public void setActionOptionId(Long actionOptionId) { this.actionOptionId = actionOptionId; }
	public Boolean getCompleted() { return completed; }
	public void setCompleted(Boolean completed) { this.completed = completed; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public Long getPortfolioId() { return portfolioId; }
	public void setPortfolioId(Long portfolioId) { this.portfolioId = portfolioId; }
	public String getSigMethod() { return sigMethod; }
	public void setSigMethod(String sigMethod) { this.sigMethod = sigMethod; }
	public Long getApproverTypeId() { return approverTypeId; }
	public void setApproverTypeId(Long approverTypeId) { this.approverTypeId = approverTypeId; }
	public String getUploadNote() { return uploadNote; }
	public void setUploadNote(String uploadNote) { this.uploadNote = uploadNote; }
	public String getWelcomeNote() { return welcomeNote; }
	public void setWelcomeNote(String welcomeNote) { this.welcomeNote = welcomeNote; }
	public Integer getWorkflowIndex() { return workflowIndex; }
	public void setWorkflowIndex(Integer workflowIndex) { this.workflowIndex = workflowIndex; }

	/** The ID of the workflow action (the action option) the step takes. */
	public Long getActionOption() { return getActionOptionId(); }
	public WorkflPfStep getNext() { return next; }
	public void setNext(WorkflPfStep next) { this.next = next; }
	public WorkflPfStep getPrevious() { return previous; }
	public void setPrevious(WorkflPfStep previous) { this.previous = previous; }
	public List<WflPfStepSigner> getSigners() { return signers; }
	public void setSigners(List<WflPfStepSigner> signers) { this.signers = signers; }
}
