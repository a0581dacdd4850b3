package seltato;

/**
 * The DER encoded certificates of a signer's sign units: signature, encryption and key
 * certificate, each null where the signer has none.
 */
public class SignerCertificates
{
	private final byte[] signCertificate;

	private final byte[] encryptCertificate;

	private final byte[] keyCertificate;

	public SignerCertificates(byte[] signCertificate, byte[] encryptCertificate, byte[] keyCertificate)
	{
		this.signCertificate = signCertificate;
		this.encryptCertificate = encryptCertificate;
		this.keyCertificate = keyCertificate;
	}

	public byte[] getSignCertificate()
	{
		return signCertificate;
	}

	public byte[] getEncryptCertificate()
	{
		return encryptCertificate;
	}

	public byte[] getKeyCertificate()
	{
		return keyCertificate;
	}
}
