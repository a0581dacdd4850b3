/*
 * Reads the PBES2 parameters once, in the constructor, into a salt, an iteration count, a PRF id,
 * a scheme id and an IV. deriveCipher then takes the key length from the scheme and the HMAC from
 * the PRF, runs PBKDF2 through the JCA, and returns the IV with a cipher keyed to decrypt. A
 * structure of the wrong shape fails as a ParseException in the constructor, while an unknown
 * algorithm fails only later, in deriveCipher.
 */
package seltato;

import java.security.GeneralSecurityException;
import java.text.ParseException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBES2 (RFC 8018 6.2): PBKDF2 with an HMAC derives the key of an AES or triple DES cipher in CBC mode.
 * PBES2-params ::= SEQUENCE { keyDerivationFunc AlgorithmIdentifier, encryptionScheme AlgorithmIdentifier }.
 */
public class KeyDerivationFunc {

    private static final String PBKDF2 = "1.2.840.113549.1.5.12";

    private final byte[] salt;
    private final int iterations;
    private final String prf;
    private final String scheme;
    private final byte[] iv;

    public KeyDerivationFunc(AsnSequence pbes2Params) throws ParseException {
        try {
            AlgorithmIdentifier kdf = new AlgorithmIdentifier((AsnSequence) pbes2Params.get(0));
            if (!PBKDF2.equals(kdf.getAlgorithm().getIdString())) {
                throw new ParseException("Unsupported key derivation " + kdf.getAlgorithm().getIdString(), 0);
            }
            // The fields are read in PBKDF2-params order: salt, iteration count, optional key
            // length, optional PRF. The key length field is not read.
            AsnSequence params = (AsnSequence) kdf.getParameters();
            salt = ((Asn1OctetString) params.get(0)).getValue();
            iterations = ((Asn1Integer) params.get(1)).getValue().intValue();
            // The PRF is optional, so only a trailing SEQUENCE counts as one. When the list ends
            // with an INTEGER (the count or the key length), the default PRF is used, and
            // deriveCipher maps it to HmacSHA1.
            Asn1Object last = params.get(params.size() - 1);
            prf = last instanceof AsnSequence ? new AlgorithmIdentifier((AsnSequence) last).getAlgorithm().getIdString()
                    : "1.2.840.113549.2.7";
            AlgorithmIdentifier encryption = new AlgorithmIdentifier((AsnSequence) pbes2Params.get(1));
            scheme = encryption.getAlgorithm().getIdString();
            iv = ((Asn1OctetString) encryption.getParameters()).getValue();
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid PBES2 parameters: " + e, 0);
        }
    }

    /**
     * Returns the initialization vector and the cipher, initialised to decrypt with the key derived from password.
     */
    public CipherParams<byte[], BlockCipher> deriveCipher(String password) throws CipherKeyException {
        // The key length in bytes comes from the scheme alone. PBEKeySpec wants bits, so a 24-byte
        // scheme asks PBKDF2 for 24 * 8 = 192 bits.
        int keyLength;
        switch (scheme) {
        case "2.16.840.1.101.3.4.1.2":
            keyLength = 16;
            break;
        case "2.16.840.1.101.3.4.1.22":
        case "1.2.840.113549.3.7":
            keyLength = 24;
            break;
        case "2.16.840.1.101.3.4.1.42":
            keyLength = 32;
            break;
        default:
            throw new CipherKeyException("Unsupported PBES2 encryption scheme " + scheme);
        }
        String hmac;
        switch (prf) {
        case "1.2.840.113549.2.7":
            hmac = "HmacSHA1";
            break;
        case "1.2.840.113549.2.9":
            hmac = "HmacSHA256";
            break;
        case "1.2.840.113549.2.10":
            hmac = "HmacSHA384";
            break;
        case "1.2.840.113549.2.11":
            hmac = "HmacSHA512";
            break;
        default:
            throw new CipherKeyException("Unsupported PBKDF2 function " + prf);
        }
        byte[] key;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2With" + hmac)
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength * 8)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CipherKeyException("PBKDF2: " + e.getMessage());
        }
        // The triple DES scheme gets its own cipher object, initialised to decrypt here; the other
        // schemes pass the raw key to CryptoKey.
        if ("1.2.840.113549.3.7".equals(scheme)) {
            TripleDesCipher cipher = new TripleDesCipher();
            cipher.initDecrypt(key);
            return new CipherParams<>(iv, cipher);
        }
        return new CipherParams<>(iv, new CryptoKey(key));
    }
}
