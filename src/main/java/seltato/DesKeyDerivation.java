/*
 * Derives key material by hashing password then salt with the algorithm that params names,
 * rehashing the result, and cutting it to params' length.
 */
package seltato;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * PBKDF1 (PKCS#5, RFC 8018 5.1): the hash of password and salt, hashed again iterations - 1 times.
 */
public final class DesKeyDerivation {

    private DesKeyDerivation() {
    }

    public static byte[] deriveKey(DesEdeParams params, byte[] password, byte[] salt, int iterations) {
        try {
            MessageDigest md = MessageDigest.getInstance(params.getHashName());
            md.update(password);
            md.update(salt);
            byte[] t = md.digest();
            // digest() resets md, so each round hashes only t. With iterations 3, t is
            // H(H(H(password, salt))). A count of 1 or less gives a single hash.
            for (int i = 1; i < iterations; i++) {
                t = md.digest(t);
            }
            return Arrays.copyOf(t, params.getLength());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(params.getHashName() + ": " + e.getMessage(), e);
        }
    }
}
