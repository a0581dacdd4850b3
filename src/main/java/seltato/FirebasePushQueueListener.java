package seltato;

import java.sql.Connection;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Looks up the device that a queued push notification goes to.
 */
public interface FirebasePushQueueListener
{
    MobileDevice findMobileDevice(SecSignID secSignId, long deviceIndex, Connection connection) throws SeltaToException;
}
