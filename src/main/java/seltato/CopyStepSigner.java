package seltato;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/** A signer of a portfolio step who has not signed yet, to be reminded. */
public class CopyStepSigner extends SignerMailRequest {

	public CopyStepSigner(WflPfStepSigner signer, WorkflPortfolio portfolio) {
		super(signer, portfolio);
	}

	@Override
	public boolean isReminder() {
		return true;
	}
}
