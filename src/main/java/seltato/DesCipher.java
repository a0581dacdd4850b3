/*
 * Encrypts or decrypts single 8-octet blocks with the JDK's DES in ECB mode without padding.
 * initEncrypt or initDecrypt must be called first; it sets the key and the direction. encrypt and
 * decrypt then check that direction before handing one block to processBlock.
 */
package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on blocks of 8 octets; the cipher is the JDK's.
 */
public class DesCipher extends BlockCipher {

    private Cipher cipher;
    /** 1 when initialised to encrypt, 2 to decrypt. */
    private int mode;

    public void initEncrypt(byte[] key) throws CipherKeyException {
        init(Cipher.ENCRYPT_MODE, key);
        mode = 1;
    }

    public void initDecrypt(byte[] key) throws CipherKeyException {
        init(Cipher.DECRYPT_MODE, key);
        mode = 2;
    }

    /**
     * The key length is checked before any cipher is created, so a key of the wrong length leaves
     * the earlier cipher and mode untouched. Failures from the JDK come back as CipherKeyException
     * with the provider's message.
     */
    private void init(int cipherMode, byte[] key) throws CipherKeyException {
        if (key == null || key.length != 8) {
            throw new CipherKeyException("DES: the key must have 8 octets");
        }
        try {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(cipherMode, new SecretKeySpec(key, "DES"));
        } catch (GeneralSecurityException e) {
            throw new CipherKeyException("DES: " + e.getMessage());
        }
    }

    /**
     * Processes inLen octets (whole blocks) of in from inOff into out at outOff in the initialised direction.
     *
     * @return the number of octets written
     */
    protected int processBlock(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        if (cipher == null) {
            throw new IllegalStateException("DES is not initialised");
        }
        try {
            // With NoPadding, an inLen that is not a multiple of 8 makes doFinal fail, and that
            // failure surfaces here as IllegalArgumentException.
            return cipher.doFinal(in, inOff, inLen, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES: " + e.getMessage(), e);
        }
    }

    @Override
    public int getBlockSize() {
        return 8;
    }

    @Override
    public byte[] encrypt(byte[] clearData) {
        if (mode != 1) {
            throw new IllegalStateException("DES is not in encrypt mode");
        }
        // Only the first 8 octets of clearData are read, and any further octets of a longer array
        // are ignored.
        byte[] out = new byte[8];
        processBlock(clearData, 0, 8, out, 0);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] ciphertext) {
        if (mode != 2) {
            throw new IllegalStateException("DES is not in decrypt mode");
        }
        byte[] out = new byte[8];
        processBlock(ciphertext, 0, 8, out, 0);
        return out;
    }
}
