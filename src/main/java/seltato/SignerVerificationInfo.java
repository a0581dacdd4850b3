package seltato;

/**
 * The result of checking a signer's certificate chain: the status of the chain validation (1: valid up to a trust
 * anchor), whether the key usage allows signing, whether a CRL check is wanted, the status flags known for an issuing
 * CA (revoked, compliant) with its revocation reason, and the chain found.
 */
public class SignerVerificationInfo {

    private final boolean keyUsageValid;
    private final boolean crlCheck;
    private final int status;
    private final boolean revoked;
    private final boolean compliant;
    private final Certificate[] chain;
    private final Integer revocationReason;

    public SignerVerificationInfo(boolean keyUsageValid, boolean crlCheck, int status, boolean revoked,
            boolean compliant, Certificate[] chain, Integer revocationReason) {
        this.keyUsageValid = keyUsageValid;
        this.crlCheck = crlCheck;
        this.status = status;
        this.revoked = revoked;
        this.compliant = compliant;
        this.chain = chain;
        this.revocationReason = revocationReason;
    }

    public int getStatus() {
        return status;
    }

    /** Whether the chain was validated up to a trust anchor. */
    public boolean isChainValid() {
        return status == 1;
    }

    public boolean isKeyUsageValid() {
        return keyUsageValid;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public boolean isCompliant() {
        return compliant;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public Integer getRevocationReason() {
        return revocationReason;
    }
}
