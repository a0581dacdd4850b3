package seltato;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Pairs one step with one signer, set independently. Either may be null. getStep and setStep
 * access the step field.
 */
public class StepAndSignerPair extends WorkflPfStepHolder
{
	private WorkflPfStep step;
	private WorkflStepSigner signer;
	
	public WorkflPfStep getStep()
	{
		return step;
	}
	
	public void setStep( WorkflPfStep step )
	{
		this.step = step;
	}
	
	public WorkflStepSigner getSigner()
	{
		return signer;
	}
	
	public void setSigner( WorkflStepSigner signer )
	{
		this.signer = signer;
	}

}
