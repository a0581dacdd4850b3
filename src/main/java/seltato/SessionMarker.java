package seltato;

/**
 * Session Marker interface
 */
public interface SessionMarker {

  // Marker interface does not have any methods //

}
