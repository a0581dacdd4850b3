package seltato;

/**
 * A block cipher that works on one block at a time.
 */
public abstract class BlockCipher implements CipherKey {

    /** Returns the length of a block in octets. */
    public abstract int getBlockSize();

    /**
     * Returns the length of the initialization vector that a chaining mode with this cipher uses: one block.
     */
    public int getKeySize() {
        return getBlockSize();
    }

    /** Encrypts one block. */
    public abstract byte[] encrypt(byte[] clearData);

    /** Decrypts one block. */
    public abstract byte[] decrypt(byte[] ciphertext);
}
