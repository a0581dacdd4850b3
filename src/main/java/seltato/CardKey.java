package seltato;

/**
 * The key of a signature card that an operation uses.
 */
public enum CardKey
{
	SIGNATURE,
	AUTHENTICATION
}
