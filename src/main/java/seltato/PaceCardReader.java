package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Class for a PACE-capable card reader.
 */
public class PaceCardReader extends AbstractCardReader implements SecureChannel {
  
  /**
   * Value returned for all minimum and maximum size and limit queries.
   */
  protected static int defaultLength = 5;

  /**
   * Construct the card reader for the given card session.
   * 
   * @param session                 The card session.
   * @param withESign               If true, PACE is run with the given CAN and the eSign application will be selected.
   * @param secret                  CAN
   * @param showText                Optional listener which shows a message while PACE is running.
   */
  public PaceCardReader(CardHandle   session,
                        boolean      withESign,
                        String       secret,
                        ProgressListener showText
                         )
  throws CardException,
         ServiceException
  { super(	session,
		(byte)0x02,
		(byte)0x04, false
	 );
    
    // Like usesComfortTunnel, the type is checked before casting; any other card handle
    // reports none of the capabilities below.
    ComfortCardReader comfortCard = (getCard() instanceof ComfortCardReader) ? (ComfortCardReader) getCard() : null;

    // These three capabilities are only logged here; only the eSign flag gates the constructor,
    // and only when withESign is true.
    boolean paceWithSecureEntry = null != comfortCard && comfortCard.supportsPace();
    boolean eID = null != comfortCard && comfortCard.supportsEid();
    boolean eSign = null != comfortCard && comfortCard.supportsEsign();

    Log.info("Reader supports PACE with secure PIN entry: " + paceWithSecureEntry);
    Log.info("Reader supports the eID function by itself: " + eID);
    Log.info("Reader supports the eSign function: " + eSign);
    
    // Without withESign the reader is built without PACE, without applet selection and without
    // finishInit.
    if (withESign)
    { if (!eSign)
      { throw new ServiceException("A comfort card reader is required to create electronic signatures using the ID card.");
      }
      
      // The listener is optional; null skips both showing and hiding the message.
      if (null != showText)
      { showText.showMessage(ButtonTexts.get(10280112));
      }
      // The CAN is the PACE password here, and no extra PACE context is sent.
      Password pass = new CanPassword(secret);
      establishSecureChannel(new CardContext(), pass, null);
      
      if (null != showText)
      { showText.hideProgress();
      }
      
      // Order matters: reset clears the eSign selection state and the secure messaging, then the
      // applet is selected before finishInit runs.
      reset();
      selectApplet();
      finishInit();
    }
  }

  /**
   * 1 if the eSign application is selected, 0 otherwise.
   */
  private int state = 0;
  
  /**
   * AID for the ESign application.
   * Coding: {0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E}
  **/
  final private static byte esignAid[] = new byte[] {(byte)0xA0, 0, 0, 1, 0x67, (byte)0x45, 0x53, 0x49, 0x47, 0x4E};

  /**
   * Derive key and establish a secure channel.
   * 
   * @param   cardCtx
   * @param   pass
   * @param   paceContext (can be null if no additional context should be added, e.g. for age verification)
   * @return the PACE result
   * @throws  ServiceException
   */
  public PaceResult establishSecureChannel(CardContext cardCtx, Password pass, byte[] paceContext)
  throws ServiceException
  { ComfortCardReader comfortCard = (ComfortCardReader) getCard();
    // This flag must drive both branches below. With a PACE-capable comfort reader the reader runs
    // PACE itself and no SecureMessaging is installed here; otherwise PACE runs over plain APDUs
    // and secure messaging is built from the result.
    boolean paceWithSecureEntry = comfortCard.supportsPace();

    PaceResult paceResult;
    try
    { if (paceWithSecureEntry)
      { paceResult = comfortCard.establishSecureChannel(cardCtx, pass, paceContext);
      }
      else
      { paceResult = runPace(cardCtx, pass);
      }
    }
    catch (Exception ex)
    { Log.error(ex);
      // Every failure, including a ServiceException from runPace, is rewrapped; only the message
      // text is kept, not the cause.
      throw new ServiceException("PACE failed: " + ex.getMessage());
    }
    
    if (paceWithSecureEntry)
    { Log.debug("No secure messaging started after PACE, since the tunnel provided by the comfort card reader will be used.");
    }
    else
    { // The complete enc-key will be used for sending and receiving.
      // The send counter starts at zero right after PACE, and the same encryption key serves both
      // directions.
      SecureMessaging secMsg = new SecureMessaging(
        false,
        paceResult.getEncryptionKeys(), paceResult.getEncryptionKeys(),
        paceResult.getMacKeys(), null,
        BigInteger.ZERO
      );
      setSecureMessaging(secMsg);
    }
    
    // The result is returned in both branches, so callers get the PACE data even when the comfort
    // reader's tunnel carries the traffic.
    return paceResult;
  }
  
  /**
   * Run PACE to derive key and establish a secure channel.
   * 
   * For standard readers, no additional context will be added for general authenticate, e.g., for age verification.
   * 
   * @param   cardCtx
   * @param   pass
   * @return the PACE result
   * @throws  ServiceException
   */
  private final PaceResult runPace(CardContext cardCtx, Password pass) throws ServiceException
  { //--- read EF.CardAccess ---
    // Steps run in a fixed order: read EF.CardAccess, MSE, encrypted nonce, map key exchange, key
    // agreement, mutual token check. Each step wraps its failure in a ServiceException naming the
    // step.
    byte efCardAccessBin[];
    CardAccessInfo cai;
    try
    { efCardAccessBin = readCardAccess();
      // readCardAccess already throws ServiceException, which passes through; only parsing the
      // file contents is caught here.
      cai = new CardAccessInfo(efCardAccessBin);
    }
    catch (ParseException ex)
    { Log.error(ex);
      throw new ServiceException("Could not read EF.CardAccess: " + ex.getMessage());
    }
      
    // The password id goes out as the 0x83 object; -1 omits a private key reference, and no PACE
    // context is appended.
    try
    { manageSecurityEnvironment( this,
                                 0xC1, 0xA4,
                                 Asn1ObjectId.paceOid,
                                 pass.getId(),
                                 null,
                                 null,
                                 -1,
                                 cardCtx,
                                 null
                               );
    }
    catch (CardException cardEx)
    { throw new ServiceException("Could not initialize PACE: " + cardEx.getMessage());
    }
    
    GeneralAuthResponse gaResp;
    // First GENERAL AUTHENTICATE with empty dynamic data; the card answers with the nonce
    // encrypted under the password key. CLA 0x10 marks a chained command with more to follow.
    try
    { gaResp = generalAuthenticate(this, false, new byte[0], 0x01);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not get the encrypted nonce from the card during PACE: "
                                 + ex.getMessage());
    }
    byte[] encZ = gaResp.getEncryptedNonce();
                
    CryptoKey key;
    // kdf counter 3 turns the raw password bytes into the 16-byte key for the nonce.
    try
    { key = deriveKeyFromPassword(pass);
    }
    catch (CipherKeyException ex)
    { throw new ServiceException("Could not derive a key from the password during PACE: "
                                 + ex.getMessage());
    }

    // Decrypt the nonce from the card using the key derived from the password.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CipherOutputStream cos = new CipherOutputStream(baos, key, false, false); // No padding, no MAC.
    try
    { cos.write(new byte[key.getBlockSize()]); // In CBC mode, the first block will be decrypted with the initialization vector which must have a length corresponding to the block size and contain only zeros.
      cos.write(encZ);
      cos.finish();
    }
    catch (Exception ex)
    { throw new ServiceException("Could not decrypt the nonce from the card during PACE: "
                                 + ex.getMessage());
    }
    // Signum 1 reads the decrypted bytes as an unsigned big-endian number, so a leading byte of
    // 0x80 or more does not give a negative nonce.
    BigInteger nonce = new BigInteger(1, baos.toByteArray());

    // Generate an additional ephemeral key pair for the map ...
    EcPrivateKey mapPrivate;
    // The map key pair is fresh for each run, from SecureRandom, on the domain parameters taken
    // from EF.CardAccess.
    try
    { mapPrivate = cai.getPaceParams().generateKeyPair(new SecureRandom());
    }
    catch (ParseException ex)
    { throw new ServiceException("Could not generate an ephemeral map key pair during PACE: " + ex.getMessage());
    }
    
    // ... and send it in a dynamic authentication data object to the card.
    byte[] mapPublicEncoded;
    try
    { mapPublicEncoded = mapPrivate.getPublicKey().encode();
    }
    catch (IOException ex)
    { throw new ServiceException("Could not encode the ephemeral map key pair during PACE: " + ex.getMessage());
    }

    // Tag, one length byte, value. The length is cast to a byte, so it remains a short-form length
    // only while the encoded key is under 128 bytes.
    byte[] ephPubKeyDataTlv = new byte[mapPublicEncoded.length + 2];
    ephPubKeyDataTlv[0] = (byte) 0x81; // ASN.1 D.I.D. tag for ECC
    ephPubKeyDataTlv[1] = (byte) mapPublicEncoded.length;
    System.arraycopy(mapPublicEncoded, 0, ephPubKeyDataTlv, 2, mapPublicEncoded.length);
    
    GeneralAuthResponse gaResp2;
    try
    { gaResp2 = generalAuthenticate(this, false, ephPubKeyDataTlv, 0x02);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not send the ephemeral map key pair to the card during PACE: "
                                 + ex.getMessage());
    }

    // Receive the card's ephemeral key and perform the key agreement.
    EcKey mapCard; // Ephemeral key from the card for the map.
    EcKey piccE;
    try
    { mapCard = new EcKey(cai.getPaceParams(), gaResp2.getPublicKey());
      
      // The shared point from the map keys only feeds the mapping below; it is never used as a
      // session key itself.
      piccE = cai.getPaceParams().computeSharedPoint(mapPrivate.getPrivateKey(), mapCard);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not perform key agreement with the map keys during PACE: "
                                 + ex.getMessage());
    }

    // Map the nonce.
    EcPrivateKey additionalPrivKey; // Not only an ephemeral public key must be send to the card. Also the private key must be used later on for the key agreement.
    byte[] additionalPubKeyData;
    // Mapped generator = nonce times the group generator plus the shared point. The second key
    // pair is generated against this mapped key, so both sides must have used the same nonce and
    // map keys.
    try
    { EcKey mapped = cai.getPaceParams().getGroup().multiply(nonce).add(piccE);
                        
      cai.getPaceAuxParams().setPeerKey(mapped);
      additionalPrivKey = cai.getPaceAuxParams().generateKeyPair(new SecureRandom());
                        
      // Send our new ephemeral public key in a dynamic authentication tag.
      additionalPubKeyData = additionalPrivKey.getPublicKey().encode();
    }
    catch (Exception ex)
    { throw new ServiceException("Could not perform key agreement during PACE: " + ex.getMessage());
    }
                        
    // Same tag, length and value layout as the map key, with tag 0x83 and the same one-byte length
    // rule.
    byte[] ephPubKeyDataTlv2 = new byte[additionalPubKeyData.length + 2];
    ephPubKeyDataTlv2[0] = (byte) 0x83;
    ephPubKeyDataTlv2[1] = (byte) additionalPubKeyData.length;
    System.arraycopy(additionalPubKeyData, 0, ephPubKeyDataTlv2, 2, additionalPubKeyData.length);

    GeneralAuthResponse gaResp3;
    try
    { gaResp3 = generalAuthenticate(this, false, ephPubKeyDataTlv2, 0x04);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not send the ephemeral key to the card during PACE: " + ex.getMessage());
    }

    // The card's ephemeral key is parsed on the auxiliary (mapped) parameters, not on the base
    // ones.
    EcKey piccEph;
    try
    { piccEph = new EcKey(cai.getPaceAuxParams(), gaResp3.getEphemeralKey());
    }
    catch (Exception ex)
    { throw new ServiceException("Could not parse the card's ephemeral key during PACE: " + ex.getMessage());
    }

    // Derive the key.
    byte[] K;
    // K is the only input to both session key derivations below.
    try
    { K = cai.getPaceAuxParams().keyAgreement(additionalPrivKey.getPrivateKey(), piccEph);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not perform last key agreement during PACE: " + ex.getMessage());
    }
    
    CryptoKey encKeys;
    CryptoKey macKeys;
    try
    { // Calculate the secure messaging keys.
      // Counters 1 and 2 in kdf keep the encryption key apart from the MAC key, although both come
      // from K.
      encKeys = deriveEncKey(K, null);
      macKeys = deriveMacKey(K, null);
    }
    catch (Exception ex)
    { throw new ServiceException("Secure messaging key derivation failed during PACE: " + ex);
    }
    // Both authentication tokens are cut to this length, so the card's token must also be 8 bytes
    // to compare equal.
    final int macLength = 8;
    
    // Compute the terminal's authentication token.
    SingleDesMac singleDesMac;
    byte[] terminalAuthToken;
    byte[] piccRaw;
    try
    { singleDesMac = new SingleDesMac(macKeys);
      // Our token covers the card's ephemeral public key, and the expected card token covers ours.
      // Both use the PACE OID and the uncompressed point.
      terminalAuthToken = piccEph.computeAuthToken(Asn1ObjectId.of(Asn1ObjectId.paceOid), false); // false = no compressed mode.
      // The raw point of the card's key is returned in the PaceResult.
      piccRaw = piccEph.getRawPoint(); // Needed later.
    }
    catch (Exception ex)
    { throw new ServiceException("Could not prepare the auth token during PACE: " + ex.getMessage());
    }
    
    terminalAuthToken = singleDesMac.computeMac(terminalAuthToken, macLength);

    // One length byte again; with an 8-byte MAC the object is 10 bytes.
    byte[] terminalAuthDataTlv = new byte[terminalAuthToken.length + 2];
    terminalAuthDataTlv[0] = (byte) 0x85;
    terminalAuthDataTlv[1] = (byte) terminalAuthToken.length;
    System.arraycopy(terminalAuthToken, 0, terminalAuthDataTlv, 2, terminalAuthToken.length);

    GeneralAuthResponse gaResp4;
    // Last GENERAL AUTHENTICATE, sent with CLA 0x00 to end the chain.
    try
    { gaResp4 = generalAuthenticate(this, true, terminalAuthDataTlv, 0x38);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not send the auth token to the card during PACE: " + ex.getMessage());
    }

    byte[] piccAuthToken = gaResp4.getAuthToken();
    // Auth refs from the card are only logged, then passed on in the result; new String uses the
    // platform default charset.
    byte[] authRef = gaResp4.getAuthRef();
    if (null != authRef)
    { Log.debug("Ignored auth ref from card " + new String(authRef));
    }
    byte[] prevAuthRef = gaResp4.getPrevAuthRef();
    if (null != prevAuthRef)
    { Log.debug("Ignored previous auth ref from card " + new String(prevAuthRef));
    }

    // The expected card token is recomputed over our own ephemeral public key, with the same MAC
    // key and length. Any mismatch aborts PACE before secure messaging is set up.
    byte[] piccAuthToken2;
    try
    { piccAuthToken2 = additionalPrivKey.getPublicKey().computeAuthToken(Asn1ObjectId.of(Asn1ObjectId.paceOid), false); // false = no compressed mode.
    }
    catch (Exception ex)
    { throw new ServiceException("Could not prepare the card's auth token comparison card during PACE: " + ex.getMessage());
    }
    
    // Check the card's authentication token against the value we just computed.
    if (!Arrays.equals(singleDesMac.computeMac(piccAuthToken2, macLength), piccAuthToken))
    { throw new ServiceException("Received wrong PACE auth token from the card.");
    }
                   
    // The raw EF.CardAccess bytes go into the result alongside the keys.
    return new PaceResult(piccRaw, efCardAccessBin, encKeys, macKeys, authRef, prevAuthRef);
  }

  /**
   * Derive the key for encryption/decryption using the given shared secret.
   * 
   * @param secSharedSecret Shared secret, e.g., from Dif/Hel.
   * @param key Optional key, e.g. from a previous key derivation.
   * @return the derived and updated key (only the first 16 bytes of the complete key)
   */
  public static CryptoKey deriveEncKey(byte secSharedSecret[], byte []key) throws CipherKeyException 
  { byte[] result = kdf(secSharedSecret, key, 1);
    // Counter 1; the result is the digest cut to 16 bytes.
    return new CryptoKey(result);
  }

  /**
   * Derive the key for MAC using the given shared secret.
   * 
   * @param secSharedSecret Shared secret, e.g., from Dif/Hel.
   * @param key Optional key, e.g. from a previous key derivation.
   * @return the derived key
   */
  public static CryptoKey deriveMacKey(byte secSharedSecret[], byte []key) throws CipherKeyException 
  { byte[] result = kdf(secSharedSecret, key, 2);
    // Counter 2; same input as the encryption key, differing only in the counter byte.
    return new CryptoKey(result);
  }

  /**
   * Derive the key to decrypt the nonce from the card.
   * 
   * @param pass Typically a CaN.
   * @return the derived key
   * @throws CipherKeyException 
   */
  private static CryptoKey deriveKeyFromPassword(Password pass) throws CipherKeyException
  { byte [] result = kdf(pass.getValue(), (byte[]) null, 3);
    // Counter 3 with no extra key; a null password value makes kdf throw.
    return new CryptoKey(result);
  }

  /**
   * Derive the key for encryption/decryption using the given shared secret.
   * @param secSharedSecretIn Hel/Dif
   * @param key Optional key
   * @param counter 1 for Senc, 2 for Smac, and 3 for K derivation during PACE.
   * @return the derived and updated key (only the first 16 bytes of the complete key)
   */
  private static byte[] kdf(byte[] secSharedSecretIn, byte []key, int counter) 
  { byte DI[];
    // A null secret fails here with NullPointerException; a null key is allowed and adds no bytes.
    Objects.requireNonNull(secSharedSecretIn, "The shared secret for key derivation is null.");
    
    int secSharedSecretLength = secSharedSecretIn.length;
    int keyLength = (null == key) ? 0 : key.length;
    
    // Layout: secret, optional key, then a 4-byte big-endian counter. Example: a 32-byte secret
    // and no key give 36 bytes, with the counter in byte 35.
    DI = new byte[secSharedSecretLength + keyLength + 4]; // + 32 bit
    
    System.arraycopy(secSharedSecretIn, 0, DI, 0, secSharedSecretLength);
    if (null != key)
    { System.arraycopy(key, 0, DI, secSharedSecretLength, keyLength);
    }

    // Only the low byte of the counter is written, and the three bytes before it stay zero; this
    // encodes counters 1 to 255 exactly.
    DI[DI.length - 1] = (byte) counter;
    CipherDigest hashDigest = new CipherDigest();
    hashDigest.update(DI);
    byte[] result = hashDigest.digest();
    
    // Retain only the first 128 bit (=16 Bytes) of Ka.
    byte aesKey[] = new byte[16];
    // The digest must be at least 16 bytes or arraycopy throws; longer digests keep only their
    // first 16 bytes.
    System.arraycopy(result, 0, aesKey, 0, 16);
    
    return aesKey;
  }
  
  /**
   * Retrieve the EF.CardAccess
   */
  private final byte[] readCardAccess() throws ServiceException
  { int fileId = 0xC011C;
    byte sfi = 0x02;
    
    try
    { byte[] respBin = readFile(fileId, sfi, (byte) 0x0004, false);
      // Any failure of the read or the decoding is rewrapped with its message only.
      return extractContent(respBin);
    }
    catch (Exception ex)
    { throw new ServiceException("Could not read EF.CardAccess: " + ex.getMessage());
    }
  }

  @Override
  public void reset() throws CardException, ServiceException
  { state = 0;

    // With secure messaging dropped before the base reset, the next commands go out in plain form
    // until a new channel is set up.
    setSecureMessaging(null);
    super.reset();
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#initialize()
   */
  @Override
  protected void initialize() throws CardException, ServiceException
  { reset();
    // reset runs first, so the applet is selected with state and secure messaging cleared.
    selectApplet();
  }

  /**
   * Choose the ESign applet.
   * 
   * @throws CardException
   * @throws ServiceException
   */
  private final void selectEsign() throws CardException, ServiceException
  { if (state != 0x01)
    { byte [] cmdBin = new byte[5 + esignAid.length];
      // ISO 7816 SELECT by AID (P1 0x04), with P2 0x0C asking for no response data, then Lc and
      // the AID.
      cmdBin[0] = 0x00;
      cmdBin[1] = (byte) 0xA4;
                
      cmdBin[2] = 0x04;
      cmdBin[3] = 0x0C;
                
      cmdBin[4] = (byte)esignAid.length;
      System.arraycopy(esignAid, 0, cmdBin, 5, esignAid.length);
                
      // The response needs at least the two status bytes; anything but 9000 throws with both
      // status bytes.
      byte[] respBin = transmit(cmdBin);
                
      if (respBin[respBin.length - 2] != (byte)0x90 || respBin[respBin.length - 1] != 0x00)
      { throw new CardException( respBin[respBin.length - 2], respBin[respBin.length - 1],
                                       ButtonTexts.format(13000069, HexEncoder.encode(esignAid)));
      }
    }
    // State is set only after a successful SELECT or when it was already 1, so a failed SELECT
    // leaves it 0 and the next call tries again.
    state = 0x01;
  }

  /* 
   * (non-Javadoc)
   * @see seltato.AbstractCardReader#selectApplet()
   */
  @Override
  protected void selectApplet() throws CardException, ServiceException
  { super.selectApplet();
    // Selecting the base applet deselects eSign, so the cached state is cleared.
    state = 0;
  }

  /* 
   * (non-Javadoc)
   * @see seltato.AbstractCardReader#selectAid()
   */
  @Override
  protected void selectAid() throws ServiceException, CardException
  { selectEsign();
  }

  /**
   * Reset the application password (= retry counter).
   * @param pass        The new password.
   * @throws CardException
   * @throws ServiceException
   */
  private final void resetRetryCounter(Password pass) throws CardException, ServiceException
  { Log.info("Setting a new " + pass.getName());
    
    byte[] pin = pass.getValue();
    
    // Lc uses the extended three-byte form: 0x00, then the length's high and low byte. Example: a
    // 6-byte PIN gives 00 00 06 and a 13-byte command.
    int lengthPinNewLSB = pin.length & 0xff;
    int lengthPinNewMSB = (pin.length >> 8) & 0xff;
    byte[] cmdBin = new byte[7 + pin.length];

    cmdBin[0] = 0x00;
    cmdBin[1] = 0x2C;
    // P1 0x02 sends only new reference data for the password id in P2.
    cmdBin[2] = (byte) 0x02;
    cmdBin[3] = (byte) pass.getId();
    cmdBin[4] = (byte) 0x00;
    cmdBin[5] = (byte) (lengthPinNewMSB & 0xff);
    cmdBin[6] = (byte) (lengthPinNewLSB & 0xff);
    System.arraycopy(pin, 0, cmdBin, 7, pin.length);

    byte[] respBin = transmit(cmdBin);
    if (respBin[respBin.length - 2] != (byte) 0x90
            || respBin[respBin.length - 1] != 0x00)
    { throw new CardException(respBin[respBin.length - 2], respBin[respBin.length - 1], "Reset retry counter failed");
    }        
  }

  /**
   * Setzt eine neue ESign-PIN und lässt diese über ein komfortables Kartenlesegerät eingeben.
   * @param pass        the password whose ID is used
   * @throws CardException
   * @throws ServiceException
   */
  private final void setPinSecurely(Password pass)
  throws CardException,
         ServiceException
  { Log.info("Setting a new " + pass.getName() + " with secure PIN entry.");
    // Only the 4-byte header is built; cmdBin holds no PIN data, and the entry is left to
    // sendSecurePin.
    byte[] cmdBin = new byte[4];
    cmdBin[0] = 0x00;
    cmdBin[1] = 0x2C;
    cmdBin[2] = (byte) 0x02;
    cmdBin[3] = (byte) pass.getId();

    byte [] respBin = verifyPinOnPad(cmdBin, 6, (byte) 0x01, 8, 8, null);
    // 63Cx reports a wrong PIN with the remaining tries in the low nibble, e.g. 63C2 means 2 left;
    // it becomes ServiceException 603 carrying that count.
    if (respBin[respBin.length - 2] != (byte) 0x90
        || respBin[respBin.length - 1] != 0x00)
    { if ( 0x63   == respBin[respBin.length - 2]
           &&
          (byte) 0xC0 == (byte)(respBin[respBin.length - 1]&0xF0)
         )
      { int remainingTries = respBin[respBin.length - 1]&0x0F;
        throw new ServiceException(603, ButtonTexts.format(13000017, "" + remainingTries), remainingTries);
      }
      else
      { throw new CardException( respBin[respBin.length - 2], respBin[respBin.length - 1],
                                       ButtonTexts.get(13000012));
      }
    }
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#signData(byte[], byte[], seltato.HashAlgorithm, boolean, byte[])
   */
  @Override
  public byte[] signData( final byte[] in,
                          final byte[] oid4Hash,
                          final HashAlgorithm hashAlgo,
                          boolean rsaPSS,
                          final byte[] keyId
                        )
  throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#computeSignature(byte[], byte[], boolean, seltato.AbstractCardReader.Options, int, boolean)
   */
  @Override
  protected byte[] computeSignature( final byte[] in,
                                     final byte[] oid4Hash,
                                     boolean rsaPSS,
                                     Options opts,
                                     int saltLength,
                                     boolean isDigest
                                   )
  throws CardException,
         ServiceException
  { if (rsaPSS)
    { throw new ServiceException("Cannot use RSA-PSS padding with an ECC key.");
    }

    // Do not transmit the keyId, since the nPA does not have a key list id.
    return super.computeSignatureWithKeyRef(in, -1, rsaPSS, opts, saltLength, isDigest);
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#decrypt(byte[])
   */
  @Override
  public byte[] decrypt(final byte[] data) throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#getAuthCert()
   */
  @Override
  public byte[] getAuthCert()
  { Log.info("nPA never has an auth cert.");
    // hasAuthCert also returns false, so callers must expect null here.
    return null;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#importKey(byte[])
   */
  @Override
  public void importKey(final byte[] keyBin) throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#importCert(byte[])
   */
  @Override
  public void importCert(byte cert[]) throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#hasAuthCert()
   */
  @Override
  public boolean hasAuthCert()
  { return false;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#isOpen()
   */
  @Override
  public boolean isOpen()
  { return true;
  }

  @Override
  public byte[] encrypt(byte[] clearText) throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  @Override
  public void setTerminalKey(byte[] terminalKey, byte[] iv)
  throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#changePin(byte[], byte[])
   */
  @Override
  public void changePin(byte[] oldPin, byte[] newPin)
  throws ServiceException
  { establishSecureChannel(null, new PinPassword(new String(oldPin, StandardCharsets.ISO_8859_1)), null);
    // ISO-8859-1 maps every byte to one char, so the PIN bytes reach the password unchanged.
    PinPassword newPass = new PinPassword(new String(newPin, StandardCharsets.ISO_8859_1));
    
    // PACE with the old PIN runs first; if it fails, the error says "PACE failed", not the message
    // below.
    try
    { resetRetryCounter(newPass);
    }
    catch (Exception ex)
    { Log.error(ex);
      throw new ServiceException("Setting a new PIN failed: " + ex.getMessage());
    }
  }

  /**
   * PACE runs with a null PIN value, then the new PIN is set through the reader's secure entry.
   */
  @Override
  public void setNewPin() throws ServiceException
  { establishSecureChannel(null, new PinPassword((String) null), null);
    
    try
    { setPinSecurely(new PinPassword((String) null));
    }
    catch (Exception ex)
    { Log.error(ex);
      throw new ServiceException("Setting a new PIN failed: " + ex.getMessage());
    }
  }
  
  @Override
  public void unblockPin(byte[] newPin, byte[] puk) throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000063));
  }

  @Override
  public void resetPin() throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000063));
  }

  @Override
  public boolean canUnblock()
  { return false;
  }

  @Override
  public boolean isPinSetup()
  { return true;
  }

  @Override
  public boolean canChangeSecure()
  { return false;
  }

  @Override
  public String getPinName()
  { return "PIN";
  }

  @Override
  public void updateKeys(byte[] oldPin, byte[] newPin) throws ServiceException
  { changePin(oldPin, newPin);
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#setKeys(byte[], byte[])
   */
  @Override
  public void setKeys(byte[] encKey, byte[] macKey) throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  @Override
  public void open() throws CardException, ServiceException
  { if (null == accessChecker)
    { throw new ServiceException("ID of the signature PIN is unknown.");
    }
    // accessChecker must be set, since it supplies the signature PIN id in P2; eSign is selected
    // first, and the SELECT is skipped when eSign is already selected.
    selectEsign();
    
    byte[] cmdBin = new byte[4];

    cmdBin[0] = 0x00;
    cmdBin[1] = 0x24;
    cmdBin[2] = 0x01;
    cmdBin[3] = accessChecker.getSignaturePinId();

    // The command holds no PIN data; sendSecurePin takes care of the entry.
    byte [] respBin = verifyPinOnPad(cmdBin, 6, (byte) 0x01, 8, 8, null);

    if (respBin[respBin.length - 2] == (byte) 0x90
            && respBin[respBin.length - 1] == 0x00)
    { return;
    }
    // Same 63Cx decoding as in setPinSecurely.
    if ( 0x63   == respBin[respBin.length - 2]
         &&
         (byte) 0xC0 == (byte)(respBin[respBin.length - 1]&0xF0)
       )
    { int remainingTries = respBin[respBin.length - 1]&0x0F;
      throw new ServiceException(603, ButtonTexts.format(13000017, "" + remainingTries), remainingTries);
    }
    else
    { throw new CardException(respBin[respBin.length - 2], respBin[respBin.length - 1], ButtonTexts.get(13000012));
    }
  }

  /**
   * Closing runs setNewPin, so it starts a new PACE and a secure PIN entry.
   */
  @Override
  public void close() throws ServiceException
  { setNewPin(); // Choose a new PIN again.
  }

  /**
   * MSE (Manage Security Environment).
   * @param transmitter   access to transmit binary APDUs (can be for standard or secure messaging)
   * @param p1            cmc/mse(8-bit)
   * @param p2            control reference template(8-bit)
   * @param mechanism     reference of a cryptographic mechanism (OID; without tag)
   * @param pwdId         password identifier (tag 0x83)
   * @param keyRef        key reference (without tag)
   * @param ephPubKey     ephemeral public key (tag 0x91)
   * @param privKeyRef    private key reference (tag 0x84)
   * @param comfortContext context data (or null)
   * @param paceContext   additional context data, written as is (or null)
   * @throws CardException
   * @throws ServiceException 
   */
  public static void manageSecurityEnvironment( CardTransmitter transmitter,
                                                final int p1, final int p2,
                                                byte[] mechanism,
                                                int pwdId,
                                                byte[] keyRef,
                                                byte[] ephPubKey,
                                                int privKeyRef,
                                                CardContext comfortContext,
                                                byte[] paceContext
                                              )
  throws CardException,
         ServiceException
  { int lengthKeyRef;
    // Builds MSE as header 00 22 P1 P2, extended Lc, then objects in a fixed order: 0x80
    // mechanism, 0x83 password id, 0x83 key reference, 0x84 private key ref, raw PACE context,
    // 0x91 ephemeral key, comfort context. Each optional part is skipped when null or not above
    // zero.
    byte challengeTemplate;

    // Without keyRef the length 1 stands for the one-byte password id, so 2 + lengthKeyRef counts
    // its 3-byte object.
    if (keyRef != null)
    { lengthKeyRef = keyRef.length;
    }
    else
    { lengthKeyRef = 0x01;
    }

    int contextLen = 0;
    byte [] context = null;
    if (null != comfortContext)
    { context = comfortContext.getBytes();
      contextLen = context.length;
    }

    int ephPubKeyLen = 0;
    byte[] ephPubKeyData = null;
    if (null != ephPubKey)
    { challengeTemplate = (byte) 0x91; // ASN.1 D.I.D. tag for ECC
      // One length byte; the key must be under 128 bytes for a short-form length.
      ephPubKeyLen = 2 + ephPubKey.length; // tag + length + value

      ephPubKeyData = new byte[ephPubKeyLen];
      ephPubKeyData[0] = challengeTemplate;
      ephPubKeyData[1] = (byte) ephPubKey.length;
      System.arraycopy(ephPubKey, 0, ephPubKeyData, 2, ephPubKey.length);
    }
    
    int paceContextLen = 0;
    if (null != paceContext)
    { paceContextLen = paceContext.length;
    }
    
    // optionalDataLen goes out as Lc, so it must equal the bytes written below. Example: a 10-byte
    // OID plus password id 3 gives 12 + 3 = 15.
    int optionalDataLen = 0;
    if (mechanism != null)
    { optionalDataLen += 2 + mechanism.length; // tag + length + value
    }
    if (null != keyRef || 0 < pwdId)
    { optionalDataLen += 2 + lengthKeyRef;
    }
    optionalDataLen += ephPubKeyLen + contextLen + paceContextLen;
    if (0 < privKeyRef)
    { optionalDataLen += 3; // 1 byte tag, then 1 byte length, then a real value.
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(0x00);
    baos.write(0x22);
    baos.write(p1);
    baos.write(p2);

    baos.write(0x00);
    // Extended Lc: a zero byte, then two length bytes; no Le is sent.
    baos.write((optionalDataLen >> 8) & 0xFF); // Extended length.
    baos.write(optionalDataLen & 0xFF);

    if (mechanism != null)
    { baos.write(0x80); // Cryptographic mechanism reference
      baos.write(mechanism.length);
      
      try
      { baos.write(mechanism);
      }
      catch (IOException exc)
      { throw new ServiceException("IOException from baos: " + exc.getMessage());
      }
    }

    if (0 < pwdId)
    { baos.write(0x83); // Password ID
      baos.write(1);
      // write(int) keeps only the low byte, so ids above 255 wrap.
      baos.write(pwdId);
    }

    if (keyRef != null)
    { // Key reference.
      baos.write(0x83);
      baos.write(lengthKeyRef);
      baos.write(keyRef, 0, lengthKeyRef);
    }

    if (0 < privKeyRef)
    { baos.write(0x84);
      baos.write(1);
      // Same low-byte rule as the password id.
      baos.write(privKeyRef);
    }

    if (0 < paceContextLen)
    { // Additional context data.
      // Written as is, without tag or length, so the caller must pass complete TLV data.
      baos.write(paceContext, 0, paceContextLen);
    }

    if (0 < ephPubKeyLen)
    { // Ephemeral public key.
      baos.write(ephPubKeyData, 0, ephPubKeyLen);
    }
    
    if (0 < contextLen)
    { baos.write(context, 0, contextLen);
    }

    byte[] imgResp2 = transmitter.transmit(baos.toByteArray());
    // The response must hold at least SW1 SW2; anything but 9000 throws.
    if (imgResp2[imgResp2.length - 2] != (byte) 0x90
            || imgResp2[imgResp2.length - 1] != 0x00)
    { throw new CardException(imgResp2[imgResp2.length - 2], imgResp2[imgResp2.length - 1], "MSE failed.");
    }
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#setSecurityEnvironment(int, int, boolean, seltato.AbstractCardReader.Options, int)
   */
  @Override
  protected void setSecurityEnvironment( final int algReference,
                                         final int reserved,
                                         final boolean sign,
                                         final Options opts,
                                         final int refKeyList
                                       )
  throws CardException,
         ServiceException
  { PaceCardReader.manageSecurityEnvironment( this,
                                              0x41, algReference,              // p1=0x41 means COMPUTE DIGITAL SIGNATURE, p2=0xXX is the algorithm identifier.
                                              null,
                                              -1,
                                              null,
                                              null,
                                              refKeyList,
                                              null,
                                              null
                                             );
  }

  /**
   * Send a general authenticate.
   * @param transmitter   access to transmit binary APDUs (can be for standard or secure messaging)
   * @param isLast        true = last block (CLA=0x00), false = at least one successor (CLA=0x10)
   * @param data          block of data (without tag and length)
   * @param p2            P2 parameter, determining the 7C content
   * @return the response with all information to proceed with PACE
   * @throws CardException
   * @throws ServiceException
   * @throws ParseException
   */
  public static GeneralAuthResponse generalAuthenticate( CardTransmitter transmitter, boolean isLast, byte[] data, int p2)
  throws CardException,
         ServiceException,
         ParseException
  { TlvBuilder tlv = new TlvBuilder((byte) 0x7C, data);
    // The data is wrapped in the 0x7C dynamic authentication template before the header is
    // prepended.
    byte [] dataTlv = tlv.encode();
    int dataTlvLen = dataTlv.length;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // CLA 0x10 marks command chaining for every step but the last.
    baos.write(isLast ? 0x00 : 0x10);
    baos.write(0x86);
    baos.write(0x00);
    baos.write(0x00);

    baos.write(0x00);
    // Extended Lc, so the Le below also takes two bytes.
    baos.write((dataTlvLen >> 8) & 0xFF); // Extended length.
    baos.write(dataTlvLen & 0xFF);

    baos.write(dataTlv, 0, dataTlvLen);

    // Le 0x7FFF, sent as two bytes after the extended Lc.
    baos.write(0x7F); // Expected length.
    baos.write(0xFF);

    byte[] imgResp2 = transmitter.transmit(baos.toByteArray());
    if (imgResp2[imgResp2.length - 2] != (byte) 0x90
          || imgResp2[imgResp2.length - 1] != 0x00)
    { throw new CardException(imgResp2[imgResp2.length - 2], imgResp2[imgResp2.length - 1], "GeneralAuthenticate failed.");
    }
    // The trailing status word is stripped, and GeneralAuthResponse parses the rest according to
    // p2.
    byte[] dynamicAuthData = new byte[imgResp2.length - 2];
    System.arraycopy(imgResp2, 0, dynamicAuthData, 0, imgResp2.length - 2);
    
    return new GeneralAuthResponse(dynamicAuthData, p2);
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#transmit(byte[])
   */
  @Override
  public byte[] transmit(byte[] command) throws ServiceException
  { return super.transmit(command);
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#getCardName()
   */
  @Override
  public String getCardName()
  { return "Personalausweis";
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#minPinLength()
   */
  @Override
  public int minPinLength()
  { return 6;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#maxPinLength()
   */
  @Override
  public int maxPinLength()
  { return 8;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#minSecretLength()
   */
  @Override
  public int minSecretLength()
  { return 6;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#maxSecretLength()
   */
  @Override
  public int maxSecretLength()
  { return 8;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#getMinSize()
   */
  @Override
  public int getMinSize()
  { return defaultLength;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#getMaxSize()
   */
  @Override
  public int getMaxSize()
  { return defaultLength;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#getMinLimit()
   */
  @Override
  public int getMinLimit()
  { return defaultLength;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#getMaxLimit()
   */
  @Override
  public int getMaxLimit()
  { return defaultLength;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#unlock()
   */
  @Override
  public void unlock() throws ServiceException
  { throw new ServiceException(ButtonTexts.get(13000074));
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#isStandalone()
   */
  @Override
  public boolean isStandalone()
  { return false;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#usesComfortTunnel()
   */
  @Override
  public boolean usesComfortTunnel()
  { CardHandle handle = getCard();
    // True only for a comfort reader with PACE, the same case in which establishSecureChannel
    // installs no SecureMessaging of its own.
    if (handle instanceof ComfortCardReader)
    { ComfortCardReader cc = (ComfortCardReader) handle;
      if (cc.supportsPace())
      { return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#usesSecureChannel()
   */
  @Override
  protected boolean usesSecureChannel()
  { return true;
  }

  /* (non-Javadoc)
   * @see seltato.AbstractCardReader#requiresPin()
   */
  @Override
  protected boolean requiresPin()
  { return true;
  }
}
