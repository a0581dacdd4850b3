package seltato;

/**
 * A certificate to store for a user, with the type of its key and whether the key is a SecKey and
 * its private key is kept.
 */
public class UserCertificateUpdate
{
    private Integer userId;
    private byte[] certificate;
    private Integer keyTypeId;
    private boolean secKey;
    private boolean storePrivateKey;

    public Integer getUserId()
    {
        return userId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    public byte[] getCertificate()
    {
        return certificate;
    }

    public void setCertificate(byte[] certificate)
    {
        this.certificate = certificate;
    }

    public Integer getKeyTypeId()
    {
        return keyTypeId;
    }

    public void setKeyTypeId(Integer keyTypeId)
    {
        this.keyTypeId = keyTypeId;
    }

    public boolean isSecKey()
    {
        return secKey;
    }

    public void setSecKey(boolean secKey)
    {
        this.secKey = secKey;
    }

    public boolean isStorePrivateKey()
    {
        return storePrivateKey;
    }

    public void setStorePrivateKey(boolean storePrivateKey)
    {
        this.storePrivateKey = storePrivateKey;
    }
}
