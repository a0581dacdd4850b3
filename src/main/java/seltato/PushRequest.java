package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * A push notification for one mobile device of a SecSign ID, queued by a push sender such as
 * {@link FirebasePushQueue}.
 */
public abstract class PushRequest
{
    private final SecSignID user;
    private final long deviceIndex;
    private final String server;
    private final Date expiry;
    private int authSessionType;

    protected PushRequest(SecSignID user, long deviceIndex, String server, Date expiry)
    {
        this.user = user;
        this.deviceIndex = deviceIndex;
        this.server = server;
        this.expiry = expiry;
    }

    public SecSignID getUser()
    {
        return user;
    }

    public long getDeviceIndex()
    {
        return deviceIndex;
    }

    public String getServer()
    {
        return server;
    }

    public Date getExpiry()
    {
        return expiry;
    }

    public int getAuthSessionType()
    {
        return authSessionType;
    }

    public void setAuthSessionType(int authSessionType)
    {
        this.authSessionType = authSessionType;
    }
}
