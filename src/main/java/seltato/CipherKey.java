package seltato;

/**
 * A symmetric key of a secure channel.
 */
public interface CipherKey
{
	int getBlockSize();
}
