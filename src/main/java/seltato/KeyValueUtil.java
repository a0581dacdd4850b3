package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds maps from parallel arrays of keys and values.
 */
public class KeyValueUtil
{
	/**
	 * Pairs keys[i] with values[i], in order.
	 *
	 * @throws IllegalArgumentException if the arrays differ in length
	 */
	public static Map<String, String> toMap( String[] keys, String[] values)
	{
		if( keys.length != values.length)
			throw new IllegalArgumentException( keys.length + " keys but " + values.length + " values.");
		Map<String, String> map = new LinkedHashMap<>();
		for( int i = 0; i < keys.length; i++)
			map.put( keys[i], values[i]);
		return map;
	}
}
