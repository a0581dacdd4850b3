package seltato;

/**
 * Transforms a command APDU before it goes to the card, e.g. wraps it for secure messaging.
 */
public interface CommandTransformer
{
	byte[] transform(byte[] command, byte idAppId) throws SmartCardException;
}
