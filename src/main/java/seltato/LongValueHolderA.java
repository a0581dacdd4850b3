/*
 * Stores one Long, possibly null, fixed by the constructor, with no setter.
 */
package seltato;

public class LongValueHolderA extends WorkflPfStepHolder
{
	private Long longValue;

	public LongValueHolderA( Long longValue )
	{
		this.longValue = longValue;
	}

}
