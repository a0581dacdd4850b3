/*
 * Keeps one Long from its constructor, null allowed, and offers no setter.
 */
package seltato;

public class LongValueHolderC extends WorkflPfStepHolder
{
	private Long longValue;

	public LongValueHolderC( Long longValue )
	{
		this.longValue = longValue;
	}

}
