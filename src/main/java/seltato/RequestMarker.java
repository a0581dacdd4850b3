package seltato;

/**
 * Marker interface for a class of requests.
 */
public interface RequestMarker
{

}
