/*
 * Holds two nullable workflow step signers, set independently. The setters take WflPfStepSigner
 * values, which are stored and returned through the WorkflStepSigner type.
 */
package seltato;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerPair extends WorkflPfStepHolder
{
	private WorkflStepSigner firstSigner;
	private WorkflStepSigner secondSigner;
	
	public WorkflStepSigner getFirstSigner()
	{
		return firstSigner;
	}
	
	public void setFirstSigner( WflPfStepSigner firstSigner )
	{
		this.firstSigner = firstSigner;
	}
	
	public WorkflStepSigner getSecondSigner()
	{
		return secondSigner;
	}
	
	public void setSecondSigner( WflPfStepSigner secondSigner )
	{
		this.secondSigner = secondSigner;
	}

}
