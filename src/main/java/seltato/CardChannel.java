package seltato;

/**
 * A channel to a signing card: its certificates, signing a hash and whether the card is there.
 */
public interface CardChannel
{
	CertificateParser[] getAppletInfos();

	byte[] transceive(byte[] hashValue, HashAlgorithm hash, boolean flag) throws CardChannelException;

	boolean isAvailable() throws CardChannelException;
}
