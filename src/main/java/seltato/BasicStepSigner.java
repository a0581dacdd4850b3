package seltato;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/** A signer of a portfolio step to be invited to sign. */
public class BasicStepSigner extends SignerMailRequest {

	public BasicStepSigner(WflPfStepSigner signer, WorkflPortfolio portfolio) {
		super(signer, portfolio);
	}
}
