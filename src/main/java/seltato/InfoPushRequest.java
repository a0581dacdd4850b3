package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * Shows an information text on the device, such as the dashboard's test push notification.
 */
public class InfoPushRequest extends PushRequest
{
    private final String infoText;

    public InfoPushRequest(SecSignID user, long deviceIndex, String server, Date expiry, String infoText)
    {
        super(user, deviceIndex, server, expiry);
        this.infoText = infoText;
    }

    public String getInfoText()
    {
        return infoText;
    }
}
