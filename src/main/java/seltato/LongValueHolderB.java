/*
 * Wraps a single Long set once at construction; null is accepted.
 */
package seltato;

public class LongValueHolderB extends WorkflPfStepHolder
{
	private Long longValue;

	public LongValueHolderB( Long longValue )
	{
		this.longValue = longValue;
	}

}
