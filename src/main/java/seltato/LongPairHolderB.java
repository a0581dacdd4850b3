/*
 * Carries a nullable start and end ID, each with its own getter and setter and no check that
 * relates them.
 */
package seltato;

public class LongPairHolderB extends WorkflPfStepHolder
{
	private Long startId;
	private Long endId;
	
	public Long getStartId()
	{
		return startId;
	}
	
	public void setStartId( Long startId )
	{
		this.startId = startId;
	}
	
	public Long getEndId()
	{
		return endId;
	}
	
	public void setEndId( Long endId )
	{
		this.endId = endId;
	}

}
