/*
 * Declares what a signature card offers: signing with a chosen CardKey, authentication and
 * decryption, and starting PACE with the can bytes before signing or a PIN change. It also covers
 * PIN entry, change and unblocking, and the card's PIN length limits, maximum length, PSS support
 * and hash algorithm.
 */
package seltato;

/**
 * A signature card: signs and decrypts with its keys, and manages its PINs.
 */
public interface CardToken
{
	String getDescription();

	byte[] sign(byte[] toBeSigned, byte[] checkToBeSigned, HashAlgorithm hashAlg, boolean pss, boolean contentsDataAreDigest, CardKey keyType) throws CardException, ServiceException;

	byte[] authenticate(byte[] authenticationInfo) throws CardException, ServiceException;

	byte[] decrypt(byte[] encodedChallenge) throws CardException, ServiceException;

	void startPaceAndSign(byte[] can) throws CardException, ServiceException;

	void startPaceAndChange(byte[] can) throws CardException, ServiceException;

	void pinSecureEntry() throws CardException, ServiceException;

	/**
	 * Unlike unblockQesPin, the two PIN setters declare only ServiceException, so card status
	 * errors must reach callers as ServiceException.
	 */
	void setQesPin(byte[] oldPin, byte[] newPin) throws ServiceException;

	void setAutPin(byte[] oldPin, byte[] newPin) throws ServiceException;

	void unblockQesPin(byte[] puk, byte[] newPin) throws CardException, ServiceException;

	boolean isPaceEstablished();

	int getMinPinLength();

	int getMaxPinLength();

	int getMaxLength();

	boolean supportsPss();

	String getHashAlgorithm();

	void setKey(CardKey key) throws CardException, ServiceException;

	void reset() throws CardException, ServiceException;
}
