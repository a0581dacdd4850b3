package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Methoden zum Codieren und Decodieren von PKCS#8 Schlüsselinformationen
 */
public class PrivateKeyInfoCodec {

	// EncryptedPrivateKeyInfo ::= SEQUENCE {
	// encryptionAlgorithm AlgorithmIdentifier {{KeyEncryptionAlgorithms}},
	// encryptedData EncryptedData }

	// EncryptedData ::= OCTET STRING

	// PrivateKeyInfo ::= SEQUENCE {
	// version Version,
	// privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
	// privateKey PrivateKey,
	// attributes [0] IMPLICIT Attributes OPTIONAL }

	// Version ::= INTEGER

	// PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier

	// AlgorithmIdentifier ::= SEQUENCE {
	// algorithm OBJECT IDENTIFIER,
	// parameters ANY DEFINED BY algorithm OPTIONAL }

	// rsaEncryption OBJECT IDENTIFIER ::= { pkcs-1 1 }

	// PrivateKey ::= OCTET STRING

	// Attributes ::= SET OF Attribute

	/**
	 * Liest einen PKCS#8 EncrPrivKeyInfo aus einem Datenstrom und decodiert
	 * diesen.
	 *
	 * @param stream
	 *            Datenstrom mit einem PKCS#8 EncrPrivKeyInfo
	 * @param password
	 *            Passwort um den PKCS#8 zu entschlüsseln
	 * @return ASN Objekt mit einem PKCS#8 PrivKeyInfo (RSA oder ECC)
	 * @throws IOException
	 *             Fehler beim Lesen des PCSK#8 Objektes aus dem Stream
	 * @throws ParseException
	 *             Fehler beim codieren des PCSK#8
	 * @throws CipherKeyException
	 *             Fehler beim Dekodieren, wahrscheinlich falsches Passwort
	 */
	public static AsnSequence decryptPrivateKeyInfoFromStream(InputStream stream, String password)
			throws ParseException, IOException, CipherKeyException {

		// Kodiere Daten zu Asn.1 Datenstruktur
		Asn1Object encrPrivKeyInfoAsn = Asn1Parser.parse(stream);

		if (!(encrPrivKeyInfoAsn instanceof AsnSequence)) {
			throw new ParseException(
					"Invalid encrPrivKeyInfo class: " + encrPrivKeyInfoAsn.getClass().getName(), 0);
		}

		return decryptPrivateKeyInfo((AsnSequence) encrPrivKeyInfoAsn, password);
	}

	/**
	 * Entschlüsselt einen PKCS#8 EncrPrivKeyInfo und decodiert diesen.
	 *
	 * @param encrPrivKeyInfo
	 *            ASN Objekt mit dem PCSK#8
	 * @param password
	 *            Passwort um den PKCS#8 zu entschlüsseln
	 * @return ASN Objekt mit einem PKCS#8 PrivKeyInfo (RSA oder ECC)
	 * @throws IOException
	 *             Fehler beim Einrichten des Schlüssels
	 * @throws ParseException
	 *             Fehler beim codieren des PCSK#8
	 * @throws CipherKeyException
	 *             Fehler beim Dekodieren, wahrscheinlich falsches Passwort
	 */
	public static AsnSequence decryptPrivateKeyInfo(AsnSequence encrPrivKeyInfo, String password)
		throws ParseException, IOException, CipherKeyException {
		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier((AsnSequence) encrPrivKeyInfo.get(0));
		boolean isDes = false;
		boolean isDesede = false;
		boolean isRc2 = false;
		boolean isPbes2 = false;

		Asn1ObjectId algorithm = encryptionAlgorithm.getAlgorithm();
		if (algorithm.isEqual(Asn1ObjectId.PBE_DES)) {
			isDes = true;
		} else if (algorithm.isEqual(Asn1ObjectId.PBE_TRIPLE_DES)) {
			isDesede = true;
		} else if (algorithm.isEqual(Asn1ObjectId.PBE_RC2)) {
			isRc2 = true;
		} else if (algorithm.isEqual(Asn1ObjectId.PBES2)) {
			isPbes2 = true;
		} else {
			throw new ParseException("unsupported algorithm: " + algorithm, 0);
		}
		// Hole den verschlüsselten Schlüsseldaten (eigentlich verschlüsseler
		// PrivateKeyInfo der selber SEQUENCE ist).
		byte[] encryptedData = ((Asn1OctetString) encrPrivKeyInfo.get(1)).getContent();

		// Bei Fehler mit dem Passwort evtl. bestimmte Passwort encoding nutzen
		boolean useWrongPasswordEncoding = false;

		while (true) {
			AsnSequence sp = (AsnSequence) encryptionAlgorithm.getParameters();
			byte[] iv;
			BlockCipher blockCipher;
			if (isPbes2) {
				KeyDerivationFunc keyDerive = new KeyDerivationFunc(sp);
				CipherParams cipherParams = keyDerive.deriveCipher(password);
				iv = (byte[]) cipherParams.getIv();
				blockCipher = (BlockCipher) cipherParams.getCipher();
			} else {
				byte[] salt;
				try {
					salt = sp.get(0).getContent();
				} catch (Exception e) {
					throw new ParseException("salt:" + e, 0);
				} // Salt PKCS#5
				int iterationCount =
								((Asn1Integer) sp.get(1)).getValue().intValue(); // Iteration

				byte[] passwordBytes = PbeKeyDerivation.passwordToBytes(password);

				byte[] key;
				TripleDesCipher tripleDesCipher = null;
				DesCipher desCipher = null;
				if (isDesede) {
					tripleDesCipher = new TripleDesCipher();
					blockCipher = tripleDesCipher;

					iv = PbeKeyDerivation.deriveKey(passwordBytes, (byte) 0x02, salt,
						iterationCount, new CipherDigest(), tripleDesCipher.getKeySize());
					key = PbeKeyDerivation.deriveKey(passwordBytes, (byte) 0x01, salt,
						iterationCount, new CipherDigest(), 24);
				} else if (isRc2) {
					byte[] passwordHashed;
					if (useWrongPasswordEncoding) {
						// die folgende Methode nutzt das Programm vor
						// SecPKI 13.2
						passwordHashed = hashIterated(passwordBytes, salt,
										iterationCount);
					} else {
						// die folgende Methode nutzt das Programm >= SecPKI 13.2
						passwordHashed = hashIterated(
										password.getBytes(StandardCharsets.UTF_8), salt,
										iterationCount);
					}

					key = new byte[16];
					System.arraycopy(passwordHashed, 0, key, 0, key.length);
					iv = new byte[16];
					System.arraycopy(passwordHashed, key.length, iv, 0, iv.length);

					blockCipher = new CryptoKey(key);
				} else {
					// isDes
					desCipher = new DesCipher();
					blockCipher = desCipher;

					byte[] keyMaterial;
					if (useWrongPasswordEncoding) {
						// Falsches jedoch altes Password Encoding
						keyMaterial = DesKeyDerivation.deriveKey(new DesEdeParams(), passwordBytes, salt, iterationCount);
					} else {
						// korrektes Password Encoding
						keyMaterial = DesKeyDerivation.deriveKey(new DesEdeParams(),
							password.getBytes(StandardCharsets.UTF_8), salt, iterationCount);
					}
					key = new byte[8];
					System.arraycopy(keyMaterial, 0, key, 0, key.length);
					iv = new byte[8];
					System.arraycopy(keyMaterial, key.length, iv, 0, iv.length);
				}
				try {
					if (isDesede) {
						tripleDesCipher.initDecrypt(key);
					} else if (isDes) {
						desCipher.initDecrypt(key);
					}
				} catch (Exception e) {
					throw new IOException("key error");
				}
			}
			Asn1Object privKeyInfoAsn;
			try {
				// Entschlüssele Schlüssel
				ByteArrayOutputStream privkeybaos = new ByteArrayOutputStream();

				CipherOutputStream cosdesede =
								new CipherOutputStream(privkeybaos, blockCipher, false, false);

				cosdesede.write(iv);
				cosdesede.write(encryptedData);
				cosdesede.close();
				// Kodiere Daten zu Asn.1 Datenstruktur
				privKeyInfoAsn = Asn1Parser.decode(privkeybaos.toByteArray());
			} catch (Exception e) {
				if (useWrongPasswordEncoding) {
					// Die zwei möglichen Passwort-Encodings wurden schon
					// probiert.
					// Daher ist das Passwort falsch oder das Format des
					// PKCS#8 Schlüssels ist ungültig
					throw new CipherKeyException("Wrong password for PKCS#8 private key supplied or "
									+ "invalid key format.");
				}
				Log.warn(
					"Maybe the PKCS#8 password is wrong."
						+ " Will try the wrong password encoding before SecPKI 13.2 now.");
				useWrongPasswordEncoding = true;
				continue;
			}
			if (!(privKeyInfoAsn instanceof AsnSequence)) {
				throw new ParseException(
						"Invalid privKeyInfo class: " + privKeyInfoAsn.getClass().getName(), 0);
			}

			return (AsnSequence) privKeyInfoAsn;
		}
	}

	/**
	 * Hashfunktion für das Passwort
	 *
	 * @param passwordBytes
	 *            Passwort als Byte-Array
	 * @param salt
	 *            Salt des PCKS#5, darf null sein
	 * @param iterationCount
	 *            Anzahl der Iterationen der Hashfunktion
	 * @return iterierter Hashwert
	 */
	public static byte[] hashIterated(byte[] passwordBytes, byte[] salt, int iterationCount) {
		Sha256Digest digest = new Sha256Digest();

		// 1. D = Password + Salt
		digest.update(passwordBytes);
		if (salt != null) {
			digest.update(salt);
		}
		byte[] dk = digest.digest();

		// 2. den Hashwert wiederholt hashen
		for (int i = 1; i < iterationCount; ++i) {

			digest.reset();

			digest.update(dk);
			dk = digest.digest();
		}
		return dk;
	}

	/**
	 * Decodiert ein PrivKeyInfo in ECC Private Key oder RSA Private Key
	 * Objekt.
	 *
	 * @param privateKeyInfo
	 *            privKeyInfo PKCS#8 PrivKeyInfo
	 * @return RSA oder ECC privater Schlüssel
	 * @throws IOException
	 *             Fehler beim Lesen des RSA Schlüssels
	 * @throws ParseException
	 *             Fehler beim Decodieren
	 */
	public static PrivateKeySpec decodePrivateKey(
			AsnSequence privateKeyInfo) throws IOException, ParseException {

		Asn1OctetString privateKeyData = (Asn1OctetString) privateKeyInfo.get(2);

		AlgorithmIdentifier privateKeyAlgorithm = new AlgorithmIdentifier(
				(AsnSequence) privateKeyInfo.get(1));

		if (privateKeyAlgorithm.getAlgorithm().isEqual(Asn1ObjectId.EC_PUBLIC_KEY)) {
			DomainParams domainParm = DomainParams.fromParameters(privateKeyAlgorithm
							.getParameters());

			AsnSequence s = (AsnSequence) Asn1Parser.decode(privateKeyData.getContent());
			return new EcPrivateKey(domainParm, s);
		} else {
			// RSA
			// RSAPrivateKey object

			// RSAPrivateKey ::= SEQUENCE {
			// version Version,
			// modulus Modulus,
			// publicExponent PublicExponent,
			// privateExponent PrivateExponent,
			// prime1 Prime1,
			// prime2 Prime2,
			// exponent1 Exponent1,
			// exponent2 Exponent2,
			// coefficient Coefficient,
			// otherPrimeInfos OtherPrimeInfos OPTIONAL }
			ByteArrayInputStream stream =
							new ByteArrayInputStream(privateKeyData.getContent());
			RsaPrivateKeyAsn1 privKeyASN = new RsaPrivateKeyAsn1(stream);

			RsaPrivateKey privKey =
							new RsaPrivateKey(privKeyASN.getModulus(),
							privKeyASN.getPrivateExponent(),
							privKeyASN.getPrimeP(), privKeyASN.getPrimeQ());

			return privKey;
		}
	}

	/**
	 * Codiert einen privaten Schlüssel (RSA oder ECC) als PKCS#8 PrivateKeyInfo.
	 *
	 * @param prvKeySpec
	 *            RSA oder ECC Privater Schlüssel
	 * @return PKCS#8 PrivKeyInfo
	 * @throws ParseException
	 *             wenn die elliptische Kurve keine benannte Kurve ist
	 */
	public static AsnSequence encodePrivateKeyInfo(PrivateKeySpec prvKeySpec) throws ParseException {
		// PrivateKeyInfo ::= SEQUENCE {
		// version Version,
		// privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
		// privateKey PrivateKey,
		// attributes [0] IMPLICIT Attributes OPTIONAL}
		// Version ::= INTEGER
		// PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
		// PrivateKey ::= OCTET STRING
		// Attributes ::= SET OF Attribute
		//
		// AlgorithmIdentifier ::= SEQUENCE {
		// algorithm OBJECT IDENTIFIER,
		// parameters ANY DEFINED BY algorithm OPTIONAL}

		AsnSequence privateKeyInfo = new AsnSequence(true);
		privateKeyInfo.add(new Asn1Integer(BigInteger.valueOf(0)));

		Asn1Object privateKey;

		AsnSequence algorithmIdentifier = new AsnSequence(true);
		if (prvKeySpec instanceof RsaPrivateKey) {
			RsaPrivateKey rsaPrivKey = (RsaPrivateKey) prvKeySpec;

			// rsaEncryption OBJECT IDENTIFIER ::= { rsadsi pkcs(1) 1 }
			algorithmIdentifier.add(Asn1ObjectId.copyOf(Asn1ObjectId.RSA_ENCRYPTION));
			algorithmIdentifier.add(Asn1Null.INSTANCE);
			privateKeyInfo.add(algorithmIdentifier);

			RsaPrivateKeyAsn1 privFormatSpec =
							new RsaPrivateKeyAsn1(
							rsaPrivKey.getModulus(), rsaPrivKey.getPublicExponent(),
							rsaPrivKey.getPrivateExponent(), rsaPrivKey.getPrimeP(),
							rsaPrivKey.getPrimeQ(), rsaPrivKey.getPrimeExponentP(),
							rsaPrivKey.getPrimeExponentQ(), rsaPrivKey.getCrtCoefficient());
			privateKey = new Asn1OctetString(privFormatSpec.getEncoded());
		} else {
			EcPrivateKey prvKey = (EcPrivateKey) prvKeySpec;

			algorithmIdentifier.add(Asn1ObjectId.copyOf(Asn1ObjectId.EC_PUBLIC_KEY));
			byte[] oid = prvKey.getDomainParams().getCurve().getNamedCurveOid();
			if (null == oid) {
				throw new ParseException(
					"Only named elliptic curves are supported to create a PKCS#8 PrivateKeyInfo.", 0);
			}
			algorithmIdentifier.add(Asn1ObjectId.fromBytes(oid));

			// AlgorithmParameters ist im OID enthalten

			privateKeyInfo.add(algorithmIdentifier);

			EcPrivateKeyEncoder encPrivKey = new EcPrivateKeyEncoder(
							prvKey.getPrivateValue());

			privateKey = new Asn1OctetString(encPrivKey.getEncoded());
		}
		privateKeyInfo.add(privateKey);

		return privateKeyInfo;
	}

	/**
	 * Codiere und verschlüssele einen PKCS#8 PrivateKeyInfo
	 *
	 * @param prvKeySpec
	 *            RSA oder ECC Privater Schlüssel
	 * @param password
	 *            Passwort
	 * @param salt
	 *            Salt für die PKCS#5
	 * @param iterations
	 *            Iterationen für die PKCS#5
	 * @return verschlüsselter PKCS#8 PrivateKeyInfo
	 * @throws IOException
	 *             Verschlüsselungsfehler des PKCS#8 PrivateKeyInfo
	 * @throws ParseException
	 *             Fehler beim Encoding des PKCS#8 PrivateKeyInfo
	 * @throws CipherKeyException
	 *             Fehler bei der chiffre einrichtung
	 */
	public static byte[] encryptPrivateKeyInfo(PrivateKeySpec prvKeySpec, String password, byte[] salt, int iterations)
		throws IOException, ParseException, CipherKeyException {

		// EncryptedPrivateKeyInfo ::= SEQUENCE {
		// encryptionAlgorithm AlgorithmIdentifier {{KeyEncryptionAlgorithms}},
		// encryptedData EncryptedData }
		// EncryptedData ::= OCTET STRING

		AsnSequence encryptedPrivateKeyInfo = new AsnSequence(true);
		AsnSequence encryptionAlgorithm = new AsnSequence(true);
		encryptedPrivateKeyInfo.add(encryptionAlgorithm);
		encryptionAlgorithm.add(Asn1ObjectId.copyOf(Asn1ObjectId.PBE_TRIPLE_DES));

		AsnSequence pbeParameter = new AsnSequence(true);
		pbeParameter.add(new Asn1OctetString(salt));
		pbeParameter.add(new Asn1Integer(BigInteger.valueOf(iterations)));
		encryptionAlgorithm.add(pbeParameter);

		byte[] passwordBytes = PbeKeyDerivation.passwordToBytes(password);

		TripleDesCipher cc = new TripleDesCipher();
		byte[] key = PbeKeyDerivation.deriveKey(passwordBytes, (byte) 0x02, salt,
			iterations, new CipherDigest(), cc.getKeySize());
		byte[] iv = PbeKeyDerivation.deriveKey(passwordBytes, (byte) 0x01, salt,
			iterations, new CipherDigest(), 24);

		byte[] privKey = encodePrivateKeyInfo(prvKeySpec).getEncoded();

		try {
			cc.initEncrypt(iv);
		} catch (Exception e) {
			throw new IOException("PKCS#8 key error: " + e.getMessage());
		}

		// Verschlüssele Schlüssel
		ByteArrayOutputStream privkeybaos = new ByteArrayOutputStream();

		CipherEncryptStream cosdesede =
						new CipherEncryptStream(privkeybaos, cc, key, false, false);

		cosdesede.write(privKey);
		cosdesede.close();
		byte[] data = privkeybaos.toByteArray();

		encryptedPrivateKeyInfo.add(new Asn1OctetString(data));

		return encryptedPrivateKeyInfo.getEncoded();
	}
}
