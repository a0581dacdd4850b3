/*
 * Wraps one workflow step signer behind a getter only.
 */
package seltato;

import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerHolder extends WorkflPfStepHolder
{
	private WorkflStepSigner signer;

	public WorkflStepSigner getSigner()
	{
		return signer;
	}
	
	
}
