package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key: a block cipher on blocks of 16 octets, computed by the JDK's provider.
 */
public class CryptoKey extends BlockCipher {

    private final SecretKeySpec key;

    /**
     * @param key 16, 24 or 32 octets
     */
    public CryptoKey(byte[] key) throws CipherKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new CipherKeyException("AES: the key must have 16, 24 or 32 octets");
        }
        this.key = new SecretKeySpec(key, "AES");
    }

    SecretKeySpec getKey() {
        return key;
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    /**
     * Returns the length of the initialization vector of the authenticated mode (GCM).
     */
    public int getIvLength() {
        return 12;
    }

    @Override
    public byte[] encrypt(byte[] clearData) {
        return process(Cipher.ENCRYPT_MODE, clearData);
    }

    @Override
    public byte[] decrypt(byte[] ciphertext) {
        return process(Cipher.DECRYPT_MODE, ciphertext);
    }

    private byte[] process(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
            return cipher.doFinal(block, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES: " + e.getMessage(), e);
        }
    }
}
