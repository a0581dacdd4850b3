/*
 * Orders the keys of one map by the values stored under them. When both keys hold maps, keyPath is
 * followed down through the nested maps and the leaf values are compared: dates newest first,
 * strings ignoring case, and other Comparables by their natural order. Any other pair falls back
 * to putting null first and otherwise comparing the values' string forms ignoring case. That
 * covers a non-map entry, a missing leaf and leaves of mixed types.
 */
package seltato;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Comparator to compare nested Maps.
 */
public class NestedMapComparator implements Comparator<String>
{

    private Map<String, Object> map;

    private String[]            keyPath;

    public NestedMapComparator( Map<String, Object> map, String[] keyPath )
    {
        this.map = map;
        this.keyPath = keyPath;
    }

    @Override
    public int compare( String key1, String key2 )
    {
        Object val1;
        Object val2;
        if( map.get( key1 ) instanceof Map && map.get( key2 ) instanceof Map )
        {
            Map<String, Object> m1 = ( Map<String, Object> ) map.get( key1 ), m2 = ( Map<String, Object> ) map.get( key2 );
            // Every key but the last must lead to a nested map, and keyPath needs at least one
            // element. For example, keyPath {"meta", "created"} reads
            // m.get("meta").get("created").
            if( keyPath.length - 1 > 0 )
            {
                for( int i = 0; i < keyPath.length - 1; i++ )
                {
                    m1 = ( Map<String, Object> ) m1.get( keyPath[i] );
                    m2 = ( Map<String, Object> ) m2.get( keyPath[i] );
                }
            }
            val1 = m1.get( keyPath[keyPath.length - 1] );
            val2 = m2.get( keyPath[keyPath.length - 1] );

            if( val1 instanceof Date && val2 instanceof Date )
            {
                // Negated so that the later date sorts before the earlier one.
                return -1 * ( ( Date ) val1 ).compareTo( ( Date ) val2 );
            }
            else if( val1 instanceof String && val2 instanceof String )
            {
                return ( ( String ) val1 ).toLowerCase().compareTo( ( ( String ) val2 ).toLowerCase() );
            }
            else if( val1 instanceof Comparable && val2 instanceof Comparable )
            {
                return ( ( Comparable ) val1 ).compareTo( val2 );
            }
        }
        else
        {
            val1 = map.get( key1 );
            val2 = map.get( key2 );
        }

        if( val1 == null && val2 == null )
        {
            return 0;
        }
        else if( val1 == null )
        {
            return -1;
        }
        else if( val2 == null )
        {
            return 1;
        }
        else
        {
            return String.valueOf( val1 ).toLowerCase().compareTo( String.valueOf( val2 ).toLowerCase() );
        }
    }

}
