/*
 * Runs PACE with a card over a CardTransmitter and then gives the transmitter the session keys for
 * secure messaging. runPace chooses between a comfort reader's own tunnel PACE and executePace.
 * executePace reads EF.CardAccess, sends MSE Set AT and then makes four General Authenticate
 * exchanges: encrypted nonce, mapping key, ephemeral key and auth token. All keys come from one
 * hash of a secret plus a counter: 3 for the password key, 1 for encryption and 2 for MAC.
 * activePasswordType records the password type of the last successful run, so a repeat with the
 * same type is skipped; startPace and runPace are synchronized on the instance.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

public class PaceManager {

	private CardTransmitter cardTransmitter;
	
	/**
	 * Password type of the last successful run; -1 means none yet. It is set only after the whole
	 * run succeeds, so a failed run leaves the previous value in place.
	 */
	private int activePasswordType = -1;
	
	/**
	 * Creates a PaceManager for the given card transmitter.
	 * @param cardTransmitter Transmitter used to talk to the card.
	 */
	public PaceManager(CardTransmitter cardTransmitter) {
		this.cardTransmitter = cardTransmitter;
	}
	
	/**
	 * Runs PACE with the given password to the CardTransmitter that has been set in the constructor.
	 * @param can Password to be used for PACE.
	 * @throws SmartCardException If PACE fails.
	 */
	public synchronized void startPace(PacePassword can) throws SmartCardException {
		// Passes no card identifier and no tunnel data, and discards the result, including the
		// null returned when this password type is already active.
		runPace(null, can, null);
	}
	
	/**
	 * Runs a PACE protocol run.
	 * @param cardId Card identifier data that is added to MSE Set AT, may be null.
	 * @param password Password object that contains the user password.
	 * @param data Data passed to the comfort card reader, if its tunnel is used.
	 * @return The session keys of the PACE run including various additional PACE information,
	 *         or null if PACE with this password is active already.
	 * @throws SmartCardException If PACE fails.
	 */
	public synchronized PaceResult runPace(CardIdentifier cardId, PacePassword password, byte[] data) throws SmartCardException {
		PaceResult result;
		// Only the password type is compared, so another password object of the same type also
		// counts as active and nothing is sent to the card.
		if(activePasswordType == password.getType()) {
			Log.info("PACE with PIN " + password.getName() + " is active already and does not to be restarted.");
			return null;
		}
		CardReader cardReader = (CardReader)cardTransmitter.getCardReader();
		// Whether the reader provides its own tunnel decides both which PACE path runs and whether
		// secure messaging is started here afterwards.
		boolean tunnel = cardReader.usesTunnel();
		try {
			// The master file is selected first so both paths start from the card's root;
			// executePace selects it again inside readCardAccess.
			cardTransmitter.selectMasterFile();
			if(tunnel)
				result = cardReader.runTunnelPace(cardId, password, data);
			else
				result = executePace(cardId, password);
		} catch (Exception e) {
			// Every failure, including a SmartCardException from executePace, is logged and
			// rethrown with the prefix "PACE failed: ", so callers see only the message text.
			Log.exception(e);
			throw new SmartCardException("PACE failed: " + e.getMessage());
		}
		if(tunnel)
			Log.debug("No secure messaging started after PACE, since the tunnel provided by the comfort card reader will be used.");
		else
			cardTransmitter.startSecureMessaging(new SecureMessaging(false, result.getEncryptionKeys(), result.getEncryptionKeys(), result.getMacKeys(), null, BigInteger.ZERO));
		// Recorded only here, after success, so the next call with this type returns null early.
		activePasswordType = password.getType();
		return result;
	}
	
	/**
	 * Runs PACE over plain APDUs and returns the derived keys; each step turns its own failure
	 * into a SmartCardException naming that step. The order is fixed, since each General
	 * Authenticate uses values from the one before.
	 */
	private final PaceResult executePace(CardIdentifier cardId, PacePassword password) throws SmartCardException {

		// --- Read EF-CardAccess ---		
		byte[] efCardAccess;
		CardAccess cardAccess;
		try {
			// The raw bytes are kept and returned later as the PaceResult data, while the parsed
			// CardAccess supplies the domain parameters.
			efCardAccess = readCardAccess();
			cardAccess = new CardAccess(efCardAccess);
		} catch (ParseException e) {
			Log.exception(e);
			throw new SmartCardException("Could not read EF.CardAccess: " + e.getMessage());
		}
		
		// --- MSE Set AT ---
		try {
			// P1 0xC1 and P2 0xA4 with the PACE object identifier and the password type as slot.
			// The other optional parts are null or -1, so only the 0x80 element, the 0x83 element
			// (when the type is positive) and the optional card identifier are built.
			sendMseSetAt(0xC1,
					0xA4, 
					Oids.PACE, 
					password.getType(),
					null,
					null,
					-1,
					cardId, 
					null);
		} catch(StatusWordException x) {
			// Only StatusWordException is mapped here; a SmartCardException from the transmitter
			// passes through unchanged.
			throw new SmartCardException("Could not initialize PACE: " + x.getMessage());
		}
		
		// --- General Authenticate 1 ---
		GeneralAuthenticateResponse response1;
		byte[] encNonce;
		try {
			// Step 1 sends an empty 0x7C template; the encrypted nonce is read back through
			// getData.
			response1 = generalAuthenticate(false, new byte[0], 1);
		} catch (Exception e1) {
			throw new SmartCardException("Could not get the encrypted nonce from the card during PACE: " + e1.getMessage());
		}
		encNonce = response1.getData();
		
		// --- Decrypt Nonce with password ---
		BlockCipherKey nonceKeys;
		try {
			// The password secret is hashed with counter 3 to give the key that decrypts the
			// nonce.
			nonceKeys = deriveKeysFromPassword(password);
		} catch (CryptoException e) {
			throw new SmartCardException("Could not derive a key from the password during PACE: " + e.getMessage());
		}
		ByteArrayOutputStream decryptedNonceBaos = new ByteArrayOutputStream();
		BlockCipherOutputStream decryptedNonceOut = new BlockCipherOutputStream(decryptedNonceBaos, nonceKeys, false, false);
		try {
			// One block of zeros is written ahead of the ciphertext as the starting vector, and
			// finish flushes the last block so the buffer holds the whole nonce.
			byte[] iv = new byte[nonceKeys.getBlockSize()]; // all zeros
			decryptedNonceOut.write(iv);
			decryptedNonceOut.write(encNonce);
			decryptedNonceOut.finish();
		} catch (Exception e) {
			throw new SmartCardException("Could not decrypt the nonce from the card during PACE: " + e.getMessage());
		}
		// Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte such as
		// 0x80 still gives a positive nonce.
		BigInteger nonce = new BigInteger(1, decryptedNonceBaos.toByteArray());
		
		// --- Mapping with new Keys ---
		AgreementKeyPair mapKeyPair;
		// Step 2 uses a fresh key pair from the card's PACE parameters, made with a new
		// SecureRandom.
		try {
			// Generate keys
			mapKeyPair = cardAccess.getPaceParams().generateKeyPair(new SecureRandom());
		} catch (ParseException e) {
			throw new SmartCardException("Could not generate an ephemeral map key pair during PACE: " + e.getMessage());
		}
		byte[] uncodedPubKey;
		try {
			uncodedPubKey = mapKeyPair.getPublicKey().getEncoded();
		} catch (IOException e) {
			throw new SmartCardException("Could not encode the ephemeral map key pair during PACE: " + e.getMessage());
		}
		// Simple TLV with tag 0x81 and a single length byte, so it holds only for keys up to 255
		// bytes; for example, a 65-byte key gives 0x81 0x41 and a 67-byte array.
		byte[] mapKeyCmd = new byte[ uncodedPubKey.length + 2];
		mapKeyCmd[0] = (byte)0x81;
		mapKeyCmd[1] = (byte)uncodedPubKey.length;
		System.arraycopy(uncodedPubKey, 0, mapKeyCmd, 2, uncodedPubKey.length);
		GeneralAuthenticateResponse response2;
		try {
			// The card answers with its own mapping key, which is read back through
			// getPublicKeyData.
			response2 = generalAuthenticate(false, mapKeyCmd, 2);
		} catch (Exception e1) {
			throw new SmartCardException("Could not send the ephemeral map key pair to the card during PACE: " + e1.getMessage());
		}
		AgreementPublicKey mapKeyPublicKey;
		try {
			// Process public key of card
			byte[] cardMapPublicKeyEnc = response2.getPublicKeyData();
			// The card's key is parsed with the same PACE parameters. agreePoint then combines it
			// with our mapping private key into the shared point used for the mapped generator.
			mapKeyPublicKey = new AgreementPublicKey(cardAccess.getPaceParams(), cardMapPublicKeyEnc);
			// Perform key agreement
			mapKeyPublicKey = cardAccess.getPaceParams().agreePoint(mapKeyPair.getPrivateKey(), mapKeyPublicKey);
		} catch (Exception e) {
			throw new SmartCardException("Could not perform key agreement with the map keys during PACE: " + e.getMessage());
		}
		// --- Key Agreement with mapped point ---
		AgreementKeyPair keys2;
		byte[] eTerm;
		try {
			// The new generator is the base generator times the nonce plus the shared point, so
			// both sides reach it only if they hold the same nonce.
			AgreementPublicKey mappedGenerator = cardAccess.getPaceParams().getGenerator().multiply(nonce).add(mapKeyPublicKey);
			// This changes the auxiliary parameter object in place, so the key pair below and the
			// parsing of the card's key both use the mapped generator.
			cardAccess.getPaceAuxParams().setGenerator(mappedGenerator);
			// Generate keys
			keys2 = cardAccess.getPaceAuxParams().generateKeyPair(new SecureRandom());
			eTerm = keys2.getPublicKey().getEncoded();
		} catch (Exception e) {
			Log.exception(e);
			throw new SmartCardException("Could not perform key agreement during PACE: " + e.getMessage());
		}

		// Tag 0x83 carries our ephemeral public key in step 3, with the same one-byte length rule
		// as the 0x81 element.
		byte[] eTermCmd = new byte[ eTerm.length + 2];
		eTermCmd[0] = (byte)0x83;
		eTermCmd[1] = (byte)eTerm.length;
		System.arraycopy(eTerm, 0, eTermCmd, 2, eTerm.length);
		GeneralAuthenticateResponse response3;
		try {
			// The card's ephemeral key comes back through getChipPublicKeyData.
			response3 = generalAuthenticate(false, eTermCmd, 4);
		} catch (Exception e1) {
			throw new SmartCardException("Could not send the ephemeral key to the card during PACE: " + e1.getMessage());
		}
		AgreementPublicKey cardDHPublicKeyReceived;
		try {
			// Process public key of card
			byte[] cardDHPublicKeyAsBytes = response3.getChipPublicKeyData();
			// The key is parsed against the auxiliary parameters so that it lies in the mapped
			// group.
			cardDHPublicKeyReceived = new AgreementPublicKey(cardAccess.getPaceAuxParams(), cardDHPublicKeyAsBytes);
		} catch (Exception e) {
			throw new SmartCardException("Could not parse the card's ephemeral key during PACE: " + e.getMessage());
		}
		byte[] sharedPaceSecret;
		try {
			// Our step-3 private key and the card's step-3 public key give the shared secret from
			// which the session keys are derived.
			sharedPaceSecret = cardAccess.getPaceAuxParams().agreeSecret(keys2.getPrivateKey(), cardDHPublicKeyReceived);
		} catch (Exception e) {
			throw new SmartCardException("Could not perform last key agreement during PACE: " + e.getMessage());
		}
		BlockCipherKey encKeys;
		BlockCipherKey macKeys;
		try {
			// Both keys are hashed from the shared secret with no session id, counter 1 for
			// encryption and counter 2 for MAC, so their inputs differ only in the counter byte.
			encKeys = deriveEncryptionKeys(sharedPaceSecret, null);
			macKeys = deriveMacKeys(sharedPaceSecret, null);
		} catch (Exception e) {
			throw new SmartCardException("Secure messaging key derivation failed during PACE: " + e);
		}
		MacGenerator paceAuthTokenGen;
		byte[] authToken;
		byte[] authTokenData;
		byte[] sessionId;
		try {
			// Our token is a MAC under the new MAC key over the card's ephemeral key, encoded
			// together with the PACE object identifier.
			paceAuthTokenGen = new MacGenerator(macKeys);
			authTokenData = cardDHPublicKeyReceived.toPublicKeyData(Oids.encode(Oids.PACE), false);
			// The session id comes from the card's ephemeral key and is returned in PaceResult.
			sessionId = cardDHPublicKeyReceived.getSessionId();
		} catch (Exception e) {
			throw new SmartCardException("Could not prepare the auth token during PACE: " + e.getMessage());
		}
		// The MAC is cut to 8 bytes, so the 0x85 element below is 10 bytes: 0x85, 0x08 and the
		// token.
		authToken = paceAuthTokenGen.computeMac(authTokenData, 8);
		byte[] authTokenCmd = new byte[ authToken.length + 2];
		authTokenCmd[0] = (byte)0x85;
		authTokenCmd[1] = (byte)authToken.length;
		System.arraycopy(authToken, 0, authTokenCmd, 2, authToken.length);
		GeneralAuthenticateResponse response4;
		try {
			// Only this last exchange sets willingToUseGne, giving class byte 0x00 where the
			// earlier steps used 0x10.
			response4 = generalAuthenticate(true, authTokenCmd, 56);
		} catch (Exception e1) {
			throw new SmartCardException("Could not send the auth token to the card during PACE: " + e1.getMessage());
		}
		// The card's token is checked below, while the optional authorization references are only
		// logged and passed on in the result.
		byte[] receivedAuthToken = response4.getAuthToken();
		byte[] authRef = response4.getAuthRef();
		if(null != authRef)
			Log.debug("Ignored auth ref from card " + new String(authRef));
		byte[] prevAuthRef = response4.getPrevAuthRef();
		if(null != prevAuthRef)
			Log.debug("Ignored previous auth ref from card " + new String(prevAuthRef));
		byte[] expectedAuthTokenData;
		try {
			// The card's token must be the same kind of MAC, taken over our own ephemeral key with
			// the same object identifier encoding.
			expectedAuthTokenData = keys2.getPublicKey().toPublicKeyData(Oids.encode(Oids.PACE), false);
		} catch (Exception e) {
			throw new SmartCardException("Could not prepare the card's auth token comparison card during PACE: " + e.getMessage());
		}
		byte[] expectedAuthToken = paceAuthTokenGen.computeMac(expectedAuthTokenData, 8);
		// Arrays.equals also returns false when the card sent no token or one of another length,
		// so either case fails the run.
		if(!Arrays.equals(expectedAuthToken, receivedAuthToken)) {
			throw new SmartCardException("Received wrong PACE auth token from the card.");
		}

		// generate result
		PaceResult result = new PaceResult(sessionId, efCardAccess, encKeys, macKeys, authRef, prevAuthRef);
		
		return result;
	}

	/**
	 * Counter 1 selects the encryption key; a null sessionId leaves only the secret and the
	 * counter in the hash input.
	 */
	public static BlockCipherKey deriveEncryptionKeys(byte[] nonce, byte[] sessionId) throws CryptoException {
		// Derive Keys
		byte[] keyBytes = deriveKeyBytes(nonce, sessionId, 1);
		return new BlockCipherKey(keyBytes);
	}

	/**
	 * Counter 2 selects the MAC key; the other inputs are handled as for the encryption key.
	 */
	public static BlockCipherKey deriveMacKeys(byte[] nonce, byte[] sessionId) throws CryptoException {
		// Derive Keys
		byte[] keyBytes = deriveKeyBytes(nonce, sessionId, 2);
		return new BlockCipherKey(keyBytes);
	}

	/**
	 * Counter 3 with no session id; the password's secret bytes are hashed directly.
	 */
	private static BlockCipherKey deriveKeysFromPassword(PacePassword password) throws CryptoException {
		byte[] keyBytes = deriveKeyBytes(password.getSecret(), null, 3);
		BlockCipherKey keys;
		keys = new BlockCipherKey(keyBytes);
		return keys;
	}
	
	// Hashes secret || sessionId || 32 bit big endian counter.
	private static byte[] deriveKeyBytes(byte[] secret, byte[] sessionId, int counter) {
		// Only the secret must be non-null; a null sessionId simply adds no bytes.
		Objects.requireNonNull(secret, "The shared secret for key derivation is null.");
		int pos = secret.length;
		int len2 = (null == sessionId) ? 0 : sessionId.length;
		// The layout is secret, then session id, then four counter bytes; for example, a 6-byte
		// secret with no session id and counter 3 gives 10 bytes ending 00 00 00 03.
		byte[] secretWithSession = new byte[pos + len2 + 4];
		System.arraycopy(secret, 0, secretWithSession, 0, pos);
		if(null != sessionId)
			System.arraycopy(sessionId, 0, secretWithSession, pos, len2);
		// Only the low byte is stored and the three bytes before it stay zero from allocation,
		// which gives a big-endian counter for values below 256.
		secretWithSession[secretWithSession.length-1] = (byte)counter;
		byte[] digest;
		// Both flags are fixed false, so the SHA-256 branch runs and the full 32-byte hash is
		// returned at the early return.
		boolean des3 = false;
		boolean sha1 = false;
		if(sha1) {
			CipherDigest sha1Digest = new CipherDigest();
			sha1Digest.update(secretWithSession);
			byte[] hash = sha1Digest.digest();
			digest = new byte[16];
			System.arraycopy(hash, 0, digest, 0, 16);
		} else {
			Sha256Digest sha256Digest = new Sha256Digest();
			sha256Digest.update(secretWithSession);
			byte[] hash = sha256Digest.digest();
			if(!des3)
				return hash;
			digest = new byte[24];
			System.arraycopy(hash, 0, digest, 0, 24);
		}
		return digest;
	}

	/**
	 * Selects the master file and then the file given by 0xC011C, and reads its content using the
	 * select response; any failure becomes SmartCardException and the bytes are returned as read.
	 */
	private final byte[] readCardAccess() throws SmartCardException {
		byte[] efCardAccess;
		try {
			cardTransmitter.selectMasterFile();
			byte[] selectResult = cardTransmitter.selectFile(0xC011C, (byte)2, (byte)4, false);
			byte[] efCardAccessEnc = cardTransmitter.readBinary(selectResult);
			efCardAccess = efCardAccessEnc;
		} catch (Exception e) {
			throw new SmartCardException("Could not read EF.CardAccess: " + e.getMessage());
		}
		return efCardAccess;
	}

	/**
	 * Builds and sends an MSE Set AT APDU in extended-length form: 00 22 P1 P2, a zero byte and a
	 * two-byte Lc, then the optional data objects. It returns normally only on status 0x9000; any
	 * other status becomes a StatusWordException carrying both status bytes.
	 */
	private final void sendMseSetAt(
			int algorithm, 
			int type, 
			byte[] oidId,
			int passwordSlot,
			byte[] referencedPublicKey,
			byte[] publicKey,
			int secretRef,
			CardIdentifier cardId,
			byte[] sesac_cmd_data_h) throws StatusWordException, SmartCardException {

		// auth ref must be 1 byte
		int passwordRefLen = 1;

		// A referenced key replaces the one-byte length used for the 0x83 element.
		if(referencedPublicKey!=null) passwordRefLen = referencedPublicKey.length;
		
		int cardIdLen = 0;
		byte[] cardIdData = null;
		if(null != cardId) {
			cardIdData = cardId.getEncoded();
			cardIdLen = cardIdData.length;
		}
		
		int dataObj91Len = 0;
		byte[] dataObj91 = null;
		int sesac_cmd_data_h_len = 0;
		// The 0x91 element is built ahead of time so its full size, 2 plus the key length, can go
		// into Lc.
		if(null!=publicKey) {
			dataObj91Len = 2 + publicKey.length;
			dataObj91 = new byte[dataObj91Len];
			dataObj91[0] = (byte)0x91;
			dataObj91[1] = (byte)publicKey.length;
			System.arraycopy(publicKey, 0, dataObj91, 2, publicKey.length);
		}
		if(null!=sesac_cmd_data_h)
			sesac_cmd_data_h_len = sesac_cmd_data_h.length;
			
		// Lc is computed before anything is written: each TLV counts 2 header bytes plus its
		// value, the secret reference 3, and raw blobs their own length. For instance, a 10-byte
		// OID and password type 3 with no card id give 12 + 3 = 15.
		int oidTlvLen = (oidId==null) ? 0 : 2 + oidId.length;
		int passwordRefTlvLen = ((referencedPublicKey==null)&&(passwordSlot<=0)) ? 0 : 2 + passwordRefLen;
		int length = oidTlvLen+passwordRefTlvLen+dataObj91Len+cardIdLen+sesac_cmd_data_h_len+((secretRef>0)?3:0);
	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write((byte)0x00);
		baos.write((byte)0x22);
		baos.write((byte)algorithm);
		baos.write((byte)type);
		baos.write(0);
		baos.write(length >> 8);
		baos.write(length & 0xff);
		
		// Elements are written in a fixed order: 0x83 slot, 0x83 referenced key, 0x84, 0x80 OID,
		// extra data, 0x91, card identifier; the extra data and the card identifier are written
		// raw, already encoded by the caller.
		if(passwordSlot>0) {
			baos.write(0x83);
			baos.write(1);
			baos.write((byte)passwordSlot);
		}

		if(referencedPublicKey!=null) {
			baos.write(0x83);
			baos.write(passwordRefLen);
			baos.write(referencedPublicKey, 0, passwordRefLen);
		}

		if(secretRef>0) {
			baos.write(0x84);
			baos.write(1);
			baos.write(secretRef);
		}

		if(oidId!=null) {
			baos.write((byte)0x80);
			baos.write((byte)oidId.length);
			// Only the write(byte[]) form declares IOException; the offset and length writes used
			// elsewhere need no try.
			try {
				baos.write(oidId);
			} catch (IOException e) {
				throw new SmartCardException("IOException from baos: " + e.getMessage());
			}
		}

		if(null!=sesac_cmd_data_h) {
			baos.write(sesac_cmd_data_h, 0, sesac_cmd_data_h_len);
		}

		if(null!=publicKey) {
			baos.write(dataObj91, 0, dataObj91Len);
		}
		
		if(null!=cardIdData) {
			baos.write(cardIdData, 0, cardIdLen);
		}
		
		byte[] mseSetAtCmdApdu = baos.toByteArray();
			
		// The last two bytes are read as the status word, so the response needs at least two
		// bytes.
		byte[] mseSetAtRespApdu = cardTransmitter.transmit(mseSetAtCmdApdu);

		// status word 0x9000 means success
		if(mseSetAtRespApdu[mseSetAtRespApdu.length-2]==(byte)0x90
				&& mseSetAtRespApdu[mseSetAtRespApdu.length-1]==0)
			return;

		throw new StatusWordException(
				mseSetAtRespApdu[mseSetAtRespApdu.length-2],
				mseSetAtRespApdu[mseSetAtRespApdu.length-1],
				"MSE failed.");

	}

	/**
	 * Perform General Authenticate.
	 * @param willingToUseGne If true, the class byte 0x00 is used, else 0x10.
	 * @param tagged_datag Contains at least one general authentication data element
	 * @param first4DataBytes Passed on to the parsed response.
	 * @return The parsed response without the status word.
	 * @throws StatusWordException If the card does not answer with status word 0x9000.
	 */
	public GeneralAuthenticateResponse generalAuthenticate(
			boolean willingToUseGne, 
			byte[] tagged_datag,
			int first4DataBytes) throws StatusWordException, SmartCardException, ParseException {
		
		// The caller's elements are wrapped in one 0x7C template; an empty array still gives a
		// template, which step 1 relies on.
		byte[] cmd_data = new Tlv(0x7c, tagged_datag).getEncoded();
		int cmd_data_length = cmd_data.length;

		// general authenticate cmd apdu = cmd_header + extended lc + cmd_data + le bytes
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write((byte)(willingToUseGne ? 0x00 : 0x10)); // cla;
		baos.write((byte)0x86); // ins;
		baos.write((byte)0x00) ; // p1;
		baos.write((byte)0x00); // p2;
		// A zero byte and then a two-byte Lc, the extended-length form, so the template may be
		// longer than 255 bytes.
		baos.write(0);
		baos.write((cmd_data_length >> 8) & 0xff);
		baos.write((cmd_data_length ) & 0xff);

		baos.write(cmd_data, 0, cmd_data_length);

		// Two-byte extended Le of 0x7FFF after the data.
		baos.write(0x7f);
		baos.write(0xff);

		byte[] zvAuthCmdApdu = baos.toByteArray();
		byte[] zvAuthRespApdu = cardTransmitter.transmit(zvAuthCmdApdu);

		// status word 0x9000 means success
		if(zvAuthRespApdu[zvAuthRespApdu.length-2]==(byte)0x90
				&& zvAuthRespApdu[zvAuthRespApdu.length-1]==0) {
			// The status bytes are stripped, and the rest goes to GeneralAuthenticateResponse
			// together with first4DataBytes.
			byte[] data = new byte[zvAuthRespApdu.length - 2];
			System.arraycopy(zvAuthRespApdu, 0, data, 0, zvAuthRespApdu.length - 2);
			return new GeneralAuthenticateResponse(data, first4DataBytes);
		}

		throw new StatusWordException(
				zvAuthRespApdu[zvAuthRespApdu.length-2],
				zvAuthRespApdu[zvAuthRespApdu.length-1],
				"GeneralAuthenticate failed.");
	}
}
