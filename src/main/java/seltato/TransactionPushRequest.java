package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * Asks the app to confirm a transaction whose text is shown to the user.
 */
public class TransactionPushRequest extends PushRequest
{
    private final String transactionMessage;

    public TransactionPushRequest(SecSignID user, long deviceIndex, String server, Date expiry, String transactionMessage)
    {
        super(user, deviceIndex, server, expiry);
        this.transactionMessage = transactionMessage;
    }

    public String getTransactionMessage()
    {
        return transactionMessage;
    }
}
