package seltato;

/**
 * provider for a signature: provides the certificates of a signer,
 * whether it is available, and creates signatures
 */
public interface SignatureProvider{
    
    /**
     * certificates of this signer
     * @return certificates of this signer
     * @throws ServiceException accessing the provider failed
     */
    public CertificateParser[] getCertificates() throws ServiceException;
    
    /**
     * create a signature using the provider
     * @param dtbs the data to be signed
     * @param pinRequest data of the pin
     * @param hashObj the hash algorithm
     * @return the signature byte[]
     * @throws ServiceException accessing the provider failed
     */
    public byte[] sign(byte[] dtbs, byte[] pinRequest, HashAlgorithm hashObj, boolean useOIDParam, boolean cmsDtbs) throws ServiceException;
    
    /**
     * check if the provider is available
     * @return true if available
     * @throws ServiceException accessing the provider failed
     */
    public boolean isAvailable() throws ServiceException;
}
