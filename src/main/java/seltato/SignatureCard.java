/*
 * Declares what a card implementation offers: signing, plain and authenticated command
 * transmission, PIN and secret handling, reading certificate and public key, and capability
 * queries. The card operations declare CardException and ServiceException, while the capability
 * and length queries declare neither.
 */
package seltato;

/**
 * A signature card with two applications: the signature application with its PIN, and the
 * second application (authentication, key agreement) with its own secret.
 */
public interface SignatureCard
{
	/**
	 * Both signing variants take the same data, application name, hash and pinless flag and differ
	 * only in how authentication is supplied: a ready token here, a PIN pad callback in the next.
	 */
	byte[] signWithAuthToken(byte[] data, byte[] appName, HashAlgorithm hashAlgo, boolean pinless, byte[] authToken) throws CardException, ServiceException;

	byte[] signWithCallback(byte[] data, byte[] appName, HashAlgorithm hashAlgo, boolean pinless, PinPadCallback callback) throws CardException, ServiceException;

	byte[] transmitAuthenticated(byte[] data, boolean doVerify, PinPadCallback callback) throws CardException, ServiceException;

	byte[] transmit(byte[] data) throws CardException, ServiceException;

	void verifyPin(byte[] pin) throws CardException, ServiceException;

	void setPin(byte[] pin) throws CardException, ServiceException;

	boolean authenticateWith(PinPadCallback callback) throws CardException, ServiceException;

	boolean isAuthenticated();

	byte[] readCertificate() throws CardException, ServiceException;

	byte[] readPublicKey() throws CardException, ServiceException;

	byte[] encryptData(byte[] publicKey) throws CardException, ServiceException;

	boolean supportsSessionKey();

	void changePinSecure(byte[] oldCode, byte[] newCode) throws CardException, ServiceException;

	void changePin(byte[] oldCode, byte[] newCode) throws CardException, ServiceException;

	boolean supportsPinlessUse();

	String getCardName();

	String getProductName();

	/**
	 * PIN and secret each have their own length bounds, one pair per application of the card.
	 */
	int getMinPinLength();

	int getMaxPinLength();

	int getMinSecretLength();

	int getMaxSecretLength();

	void verifyDefaultPin() throws CardException, ServiceException;

	void activateSecret() throws CardException, ServiceException;

	void setKeyUnsupported(byte[] keyReference, byte[] privKey) throws ServiceException;

	void resetUnsupported() throws ServiceException;

	boolean isSessionPersistent();

	boolean supportsRetry();
}
