package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * Tells the app that an authentication session of the given server waits for its answer.
 */
public class LoginPushRequest extends PushRequest
{
    public LoginPushRequest(SecSignID user, long deviceIndex, String server, Date expiry)
    {
        super(user, deviceIndex, server, expiry);
    }
}
