package seltato;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * One signer of a portfolio to be informed by mail, and what about: an invitation to sign (the
 * start of the workflow or a later step), a reminder, a delegation or an edit of the portfolio.
 */
public abstract class SignerMailRequest {

	private final WflPfStepSigner signer;
	private final WorkflPortfolio portfolio;

	protected SignerMailRequest(WflPfStepSigner signer, WorkflPortfolio portfolio) {
		this.signer = signer;
		this.portfolio = portfolio;
	}

	public WorkflStepSigner getSigner() {
		return signer;
	}

	public WorkflPortfolio getPortfolio() {
		return portfolio;
	}

	/** The step (and signer) that the signer's step was delegated to; only delegations have one. */
	public WorkflPfStepHolder getStepHolder() {
		return null;
	}

	public boolean isWorkflowStart() {
		return false;
	}

	public boolean isDelegation() {
		return false;
	}

	public boolean isReminder() {
		return false;
	}

	public boolean isEdit() {
		return false;
	}
}
