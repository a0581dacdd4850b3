package seltato;

/**
 * Listener with a start and a stop callback.
 *
 */
public interface CardStateListener
{ /**
   * Called on start.
   */
  public void onStart();
  
  /**
   * Called on stop.
   */
  public void onStop();
}
