package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * URL view giving the path segments after the REST base path. The first segment, or the second
 * after a leading "ui", is the resource name.
 */
public class RestPathRequest extends HttpRequestUrl {

    /** Strings of the URL path without the REST base path */
    private List<String> pathSegments;

    /** First path segment without the REST base path */
    private String resourceName;

    /** Contains all path segments */
    private Set<String> pathSegmentSet;

    /**
     * Constructor
     * 
     * @param url URL of the REST request
     */
    public RestPathRequest( HttpRequestUrl url ) {
        super( url.getPath(), url.getQueryString() );
    }

    @Override
    protected void parsePath() {
        super.parsePath();
        // Parsing runs once; a repeated call keeps the first result.
        if( pathSegments != null ) {
            return;
        }

        // Empty defaults keep the getters and the segment lookups free of null for non-REST or
        // short paths. resourceName stays null in those cases.
        pathSegments = Collections.emptyList();
        pathSegmentSet = Collections.emptySet();

        if( !isRestPath() ) {
            return;
        }

        final String[] pathSegs = StringUtils.split( RestRequestLoader.stripBasePath( StringUtils.removePrefix( getPath(), "/" ) ), '/' );
        // At least a resource name is needed. A path without one, or with only "ui", leaves
        // everything empty.
        if( pathSegs == null || pathSegs.length == 0 || ( pathSegs.length == 1 && pathSegs[0].equals( "ui" ) ) ) {
            return;
        }

        // Example: after the base path, "User/5/devices" gives resource "User" and segments ["5",
        // "devices"]. "ui/User/5" gives resource "User" and segments ["5"].
        int srcIndex = 1;
        if( pathSegs[0].equals( "ui" ) ) {
            srcIndex = 2;
        }
        resourceName = pathSegs[srcIndex - 1];
        pathSegments = Collections.unmodifiableList( Arrays.asList( Arrays.copyOfRange( pathSegs, srcIndex, pathSegs.length ) ) );
        // Set for membership checks only; duplicates collapse and order is lost.
        pathSegmentSet = Collections.unmodifiableSet( new HashSet<>( pathSegments ) );
    }

    public List<String> getPathSegments() {
        return pathSegments;
    }

    public boolean hasPathSegments() {
        return !pathSegments.isEmpty();
    }

    public int getPathSegmentCount() {
        return pathSegments.size();
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    public String getPathSegment( final int index ) {
        if( index < 0 || index >= pathSegments.size() ) {
            return null;
        }
        return pathSegments.get( index );
    }

    /**
     * A non-numeric value gives null. A number too large for Long fails in valueOf, is logged as
     * an error and also gives null.
     */
    public Long getPathParamAsLong( final int idx ) {
        final String valueStr = getPathSegment( idx );

        if( valueStr == null ) {
            return null;
        }

        try {
            if( !StringUtils.isNumeric( valueStr ) ) {
                Log.debug( "REST path parameter '" + valueStr + "' at index " + idx + " is not numeric. Return null as Long value." );
                return null;
            }
            return Long.valueOf( valueStr );
        }
        catch( Exception ex ) {
            // Exception occured, return null
            Log.error( ex );
            return null;
        }
    }

    /**
     * Overflow, e.g. "3000000000", is logged as an error and gives null.
     */
    public Integer getPathParamAsInteger( final int idx ) {
        final String valueStr = getPathSegment( idx );

        if( valueStr == null ) {
            return null;
        }

        try {
            if( !StringUtils.isNumeric( valueStr ) ) {
                Log.debug( "REST path parameter '" + valueStr + "' at index " + idx + " is not numeric. Return null as Integer value." );
                return null;
            }
            return Integer.valueOf( valueStr );
        }
        catch( Exception ex ) {
            // Exception occured, return null
            Log.error( ex );
            return null;
        }
    }

    /**
     * Exact, case-sensitive match against the segments after the resource name.
     */
    public boolean containsAnySegment( final String... segments ) {
        for( final String segment : segments ) {
            if( pathSegmentSet.contains( segment ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first argument found, in argument order, not in path order.
     */
    public String findFirstSegment( final String... segments ) {
        for( final String segment : segments ) {
            if( pathSegmentSet.contains( segment ) ) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Gets a parameter by name/path.
     * 
     * @param parameterName the name of the parameter
     * @return the parameter value or null
     */
    public String getParamValue( final String parameterName ) {
        return getParam( parameterName );
    }

    /**
     * Returns the parameter as a long value or null if the value was not set or the parameter was not numeric.
     * 
     * @param parameterName the name of the parameter
     * @return the parameter Long value or null
     */
    public Long getParamValueAsLong( final String parameterName ) {
        final String valueStr = getParamValue( parameterName );

        if( valueStr == null ) {
            return null;
        }

        try {
            // Check if it is a number
            if( !StringUtils.isNumeric( valueStr ) ) {
                Log.debug( "REST path parameter value '" + valueStr + "' for path '" + parameterName + "' is not numeric. Return null as Long value." );
                return null;
            }

            return Long.valueOf( valueStr );

        }
        catch( Exception ex ) {
            // Exception occured, return null
            Log.error( ex );
            return null;
        }
    }

    /**
     * Returns the parameter as an Integer value or null if the value was not set or the parameter was not numeric.
     * 
     * @param parameterName the name of the parameter
     * @return the parameter Integer value or null
     */
    public Integer getParamValueAsInteger( final String parameterName ) {
        // Overflow is logged as an error and gives null, like a non-numeric value.
        final String valueStr = getParamValue( parameterName );

        if( valueStr == null ) {
            return null;
        }

        try {
            // Check if it is a number
            if( !StringUtils.isNumeric( valueStr ) ) {
                Log.debug( "REST path parameter value '" + valueStr + "' for path '" + parameterName + "' is not numeric. Return null as Integer value." );
                return null;
            }

            return Integer.valueOf( valueStr );

        }
        catch( Exception ex ) {
            // Exception occured, return null
            Log.error( ex );
            return null;
        }

    }

}
