package seltato;

/**
 * Immutable holder for one PACE run's outcome. Arrays and keys are stored as passed.
 */
public class PaceResult {

	private byte[] sessionId;
	private byte[] data;
	private CipherKey encryptionKeys;
	private CipherKey macKeys;
	private byte[] authRef;
	private byte[] prevAuthRef;
	
	/**
	 * Class for the result of PACE. Encapsulated is the session ID and the encryption and integrity keys.
	 * @param sessionId Session identifier taken from the card's ephemeral key.
	 * @param data Card data of the PACE run, e.g. the content of EF.CardAccess.
	 * @param encryptionKeys Key for encryption.
	 * @param macKeys Key for MAC integrity check.
	 * @param authRef Authorization reference data from the card, may be null.
	 * @param prevAuthRef Previous authorization reference data from the card, may be null.
	 */
	public PaceResult(byte[] sessionId, byte[] data, CipherKey encryptionKeys, CipherKey macKeys, byte[] authRef, byte[] prevAuthRef) {
		this.sessionId = sessionId;
		// The content of EF.CardAccess on the direct path. On the tunnel path it is whatever the
		// reader put into the result.
		this.data = data;
		this.encryptionKeys = encryptionKeys;
		this.macKeys = macKeys;
		this.authRef = authRef;
		this.prevAuthRef = prevAuthRef;
	}

	/**
	 * @return The encryption key to be used for secure communication.
	 */
	public CipherKey getEncryptionKeys() {
		return encryptionKeys;
	}

	/**
	 * @return The key for MAC integrity check.
	 */
	public CipherKey getMacKeys() {
		return macKeys;
	}
	
}
