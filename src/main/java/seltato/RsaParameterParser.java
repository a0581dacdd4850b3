package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * Verifies RSA signatures over a given hash: PKCS #1 v1.5 (salt length 0) or RSASSA-PSS with MGF1 and the salt
 * length given (RFC 8017). The RSA operations hand on to the JDK's provider.
 */
public final class RsaParameterParser {

    /** End of the suitability of RSA keys for qualified signatures by modulus length in bits, as the algorithm catalog sets it. */
    private static final Map<Integer, Date> VALID_UNTIL = new TreeMap<>();

    private RsaParameterParser() {
    }

    /**
     * Takes the end-of-life dates of RSA keys from the parameter entries of the algorithm catalog.
     */
    public static void parse(ParsedSignature[] parameterEntries) throws ParseException {
        EcdsaParameterParser.parseKeyLengths("RSA", parameterEntries, VALID_UNTIL);
    }

    /**
     * @param signature the signature
     * @param hash the hash of the signed data
     * @param saltLength 0 for PKCS #1 v1.5, else the PSS salt length
     * @param hashAlgorithm the identifier of the hash algorithm
     * @param key the public key
     * @return true if the signature is valid
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLength, Asn1ObjectId hashAlgorithm,
            RsaPublicKey key) {
        try {
            return verify(signature, hash, saltLength, CertificateVerifierFactory.create(hashAlgorithm), key);
        } catch (UnsupportedAlgorithmException e) {
            Log.warn("RSA signature with unsupported hash: " + e.getMessage());
            return false;
        }
    }

    /**
     * As {@link #verify(byte[], byte[], int, Asn1ObjectId, RsaPublicKey)}, the hash algorithm given by its digest
     * length in octets (20 SHA-1, 32 SHA-256, 48 SHA-384, 64 SHA-512).
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLength, int digestLength, RsaPublicKey key) {
        HashAlgorithm algorithm;
        switch (digestLength) {
        case 20:
            algorithm = new CipherDigest();
            break;
        case 32:
            algorithm = new Sha256Digest();
            break;
        case 48:
            algorithm = new Sha384Digest();
            break;
        case 64:
            algorithm = new Sha512Digest();
            break;
        default:
            Log.warn("No hash algorithm has a digest of " + digestLength + " octets");
            return false;
        }
        return verify(signature, hash, saltLength, algorithm, key);
    }

    private static boolean verify(byte[] signature, byte[] hash, int saltLength, HashAlgorithm algorithm,
            RsaPublicKey key) {
        if (hash.length != algorithm.getDigestLength()) {
            return false;
        }
        try {
            if (saltLength == 0) {
                Signature verifier = Signature.getInstance("NONEwithRSA");
                verifier.initVerify(key.toPublicKey());
                verifier.update(DigestInfoEncoder.encode(hash, algorithm));
                return verifier.verify(signature);
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key.toPublicKey());
            int emBits = key.getModulus().bitLength() - 1;
            byte[] em = toLength(cipher.doFinal(signature), (emBits + 7) / 8);
            return verifyPss(em, emBits, hash, saltLength, algorithm.getAlgorithmName());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] toLength(byte[] value, int length) {
        byte[] unsigned = new BigInteger(1, value).toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min(length, unsigned.length);
        System.arraycopy(unsigned, unsigned.length - copy, result, length - copy, copy);
        return result;
    }

    /**
     * EMSA-PSS-VERIFY of RFC 8017, 9.1.2.
     */
    private static boolean verifyPss(byte[] em, int emBits, byte[] mHash, int saltLength, String hashName)
            throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(hashName);
        int hLen = md.getDigestLength();
        int emLen = em.length;
        if (emLen < hLen + saltLength + 2 || em[emLen - 1] != (byte) 0xbc) {
            return false;
        }
        byte[] maskedDb = Arrays.copyOf(em, emLen - hLen - 1);
        byte[] h = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1);
        int topBits = 8 * emLen - emBits;
        if ((maskedDb[0] & (0xff << (8 - topBits))) != 0) {
            return false;
        }
        byte[] db = mgf1(md, h, maskedDb.length);
        for (int i = 0; i < db.length; i++) {
            db[i] ^= maskedDb[i];
        }
        db[0] &= (byte) (0xff >>> topBits);
        int psLength = emLen - hLen - saltLength - 2;
        for (int i = 0; i < psLength; i++) {
            if (db[i] != 0) {
                return false;
            }
        }
        if (db[psLength] != 1) {
            return false;
        }
        md.update(new byte[8]);
        md.update(mHash);
        md.update(db, db.length - saltLength, saltLength);
        return MessageDigest.isEqual(h, md.digest());
    }

    private static byte[] mgf1(MessageDigest md, byte[] seed, int length) {
        byte[] mask = new byte[length];
        int hLen = md.getDigestLength();
        for (int counter = 0, pos = 0; pos < length; counter++, pos += hLen) {
            md.update(seed);
            md.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            byte[] block = md.digest();
            System.arraycopy(block, 0, mask, pos, Math.min(hLen, length - pos));
        }
        return mask;
    }
}
