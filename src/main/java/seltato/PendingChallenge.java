package seltato;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * A challenge sent to a device of a SecSign ID, waiting for the signed answer: the challenge key
 * that the answer names, the data to be signed and the request that is executed once the signature
 * is verified.
 */
public class PendingChallenge
{
    private final byte[] challengeKey;
    private final SecSignID secSignId;
    private final MobileDevice mobileDevice;
    private final ProtocolElement originatorMessage;
    private byte[] challengeData;

    public PendingChallenge(byte[] challengeKey, SecSignID secSignId, MobileDevice mobileDevice, ProtocolElement originatorMessage)
    {
        this.challengeKey = challengeKey;
        this.secSignId = secSignId;
        this.mobileDevice = mobileDevice;
        this.originatorMessage = originatorMessage;
    }

    public byte[] getChallengeKey()
    {
        return challengeKey;
    }

    public SecSignID getSecSignId()
    {
        return secSignId;
    }

    public MobileDevice getMobileDevice()
    {
        return mobileDevice;
    }

    public ProtocolElement getOriginatorMessage()
    {
        return originatorMessage;
    }

    public byte[] getChallengeData()
    {
        return challengeData;
    }

    public void setChallengeData(byte[] challengeData)
    {
        this.challengeData = challengeData;
    }
}
