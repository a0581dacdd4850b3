package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * An OrgCache which provides a reverse get method defined along an extended put method.
 */
public class BidirectionalMap<T> extends OrgCache<T>
{
	private final Map<T,Long> reverseIndex = new HashMap<>();
	
	
	public Long getKey( T value)
	{
		return this.reverseIndex.get( value);
	}
	
	
	public T getValue( Long key)
	{
		return super.getByOrgId( key);
	}
	
	
	@Override
	public T put( Long orgId, T t)
	{
		// If one value is put under several orgIds, getKey returns the orgId of the latest put.
		T old = super.getByOrgId( orgId);
		if( old != null && orgId.equals( this.reverseIndex.get( old)))
			this.reverseIndex.remove( old);
		this.reverseIndex.put( t, orgId);
		return super.put( orgId, t);
	}
	
	
	@Override
	public void clear()
	{
		super.clear();
		this.reverseIndex.clear();
	}
}
