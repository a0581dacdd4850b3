package seltato;

/**
 * A symmetric key of a secure channel.
 */
public interface CipherKey
{
	int getBlockSize();

	/** Encrypts one block. */
	byte[] encrypt(byte[] clearData);

	/** Decrypts one block. */
	byte[] decrypt(byte[] ciphertext);
}
