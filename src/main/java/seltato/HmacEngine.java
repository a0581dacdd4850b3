package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC (RFC 2104) over a hash function; computed by the JDK's provider.
 */
public class HmacEngine {

    private final String macName;

    public HmacEngine(HashAlgorithm hash) {
        this.macName = "Hmac" + hash.getAlgorithmName().replace("-", "");
    }

    /**
     * Returns the HMAC of data under key.
     */
    public byte[] compute(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(macName);
            mac.init(new SecretKeySpec(key, macName));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(macName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the HMAC of data under key.
     */
    public byte[] computeMac(byte[] data, byte[] key) {
        return compute(key, data);
    }
}
