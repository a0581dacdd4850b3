package seltato;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * This class is responsible for requests made to download a document
 * within the grace period.
 *
 * If an address of a client makes a request, it gets a grace period. This
 * means, the same client from the same device may download the shared documents
 * more than once, as long as the grace period is active.
 *
 * The grace period remains active for at least one hour.
 *
 * This class is essentially a cache purger or garbage collector for internal
 * access data.
 */
public class DownloadGraceGranter extends Thread {

  /**
   * Two generations of grants. New grants go only to the active map; lookups consult both.
   */
  private Map<SharedLinkKey,SharedAccess> primaryGrants = new HashMap<>();
  private Map<SharedLinkKey,SharedAccess> secondaryGrants = new HashMap<>();
  /**
   * Starts false, so grants made before the first swap go into secondaryGrants.
   */
  private boolean primaryActive;

  public DownloadGraceGranter() {
    super();
    this.setName("SingleDownloadGraceGranter-" + ThreadIds.idOf(this));
  }

  /**
   * Adds a grace grant. The grace period remains active as long
   * as this object is not purged from the cache.
   *
   * @param aSharedLink the shared link to grant access to
   * @param aLabel the label to grant access to
   * @param aClientAddress Client IP address
   * @param anAccess access record for this request
   */
  public synchronized void addGrant(String aSharedLink, String aLabel, InetAddress aClientAddress, SharedAccess anAccess )
  {
    if( primaryActive )
    {
      primaryGrants.put(new SharedLinkKey(aSharedLink, aLabel, aClientAddress),anAccess);
    }
    else
    {
      secondaryGrants.put(new SharedLinkKey(aSharedLink, aLabel, aClientAddress),anAccess);
    }
    // The caller's access record is marked after it has been stored, and the map keeps that same
    // object.
    anAccess.setGraceGranted(true);
  }

  /**
   * Checks for a grace period. If the aClientAddress is not
   * the same as the one this request uses, this is a different caller
   * and the grace will not apply to that caller.
   * @param aSharedLink the shared link to locate a grant for
   * @param aLabel the label to locate a grant for
   * @param aClientAddress the identifier of the requesting client.
   * @return If grace is granted, returns the previous {@link SharedAccess}.
   *         Otherwise, returns {@code null}.
   */
  public synchronized SharedAccess findGrant(String aSharedLink, String aLabel, InetAddress aClientAddress )
  {
    // The primary map is checked first, so if a key is in both maps, its primary entry is
    // returned.
    SharedAccess result = primaryGrants.get(new SharedLinkKey(aSharedLink, aLabel, aClientAddress));
    if( null == result )
    {
      result = secondaryGrants.get(new SharedLinkKey(aSharedLink, aLabel, aClientAddress));
    }
    return result;
  }

  /**
   * Runs to manage the cache.
   *
   * Every hour the two grant maps switch roles: the map that becomes active
   * is cleared first, while the grants in the previously active map stay
   * available for one more hour. Each grant therefore remains available for
   * between one and two hours.
   */
  @Override
  public void run()
  {
    // Every hour swap the primary and secondary grant caches
    // and reset the old cache
    for(;;)
    {
      try
      {
        // One hour is 60 * 60 * 1000 = 3,600,000 ms.
        Thread.sleep(60 * 60 * 1000);
      }
      catch (InterruptedException e)
      {
        Log.error("SingleDownloadGraceGranter cleanup thread interrupted during sleep: "+e.getMessage());
        Thread.currentThread().interrupt();
        return;
      }
      // Same lock as addGrant and findGrant, so a lookup never sees a half-swapped state.
      synchronized (this)
      {
        // The map that is about to become active is cleared. Example: a grant added 10 minutes
        // after a swap survives the next swap and is cleared at the one after, living 1 h 50 min.
        if( primaryActive )
        {
          secondaryGrants.clear();
        }
        else
        {
          primaryGrants.clear();
        }
        primaryActive = !primaryActive;
      }
      Log.info("Shared link download access grace list reset. Entries older than an hour have been removed.");
    }
  }

}
