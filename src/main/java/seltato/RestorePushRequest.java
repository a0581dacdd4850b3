/*
 * Holds the push that tells a SecSign ID's devices about a restore, with the restoring device's
 * name, type and date; these are set once in the constructor and only read back.
 */
package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * Tells the devices of a SecSign ID that it was restored on another device.
 */
public class RestorePushRequest extends PushRequest
{
    private final String deviceName;
    private final int deviceType;
    private final Date restoreDate;

    public RestorePushRequest(SecSignID user, long deviceIndex, String deviceName, int deviceType, Date restoreDate)
    {
        // The last two superclass arguments stay null; the restore details live only in this
        // class's own fields.
        super(user, deviceIndex, null, null);
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.restoreDate = restoreDate;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public Date getRestoreDate()
    {
        return restoreDate;
    }
}
