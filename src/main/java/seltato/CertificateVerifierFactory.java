/*
 * Maps an object identifier or a hash name to a new hash function object: create switches on the
 * dotted identifier string, createHashAlgorithm and forAlgorithm only delegate to it, and
 * getHashAlgorithm normalizes a name before its own switch. Each call returns a fresh instance,
 * and input that matches no case throws UnsupportedAlgorithmException.
 */
package seltato;

import java.util.Locale;

/**
 * Creates the hash function for an algorithm identifier or name.
 */
public class CertificateVerifierFactory {

    private CertificateVerifierFactory() {
    }

    /**
     * Returns the hash function of a hash identifier or of an RSA or ECDSA signature identifier.
     */
    public static HashAlgorithm create(Asn1ObjectId algorithm) throws UnsupportedAlgorithmException {
        // Each group of three identifiers falls through to the same digest class, so several
        // identifiers give one hash; any other identifier string reaches the default branch.
        switch (algorithm.getIdString()) {
        case "1.3.14.3.2.26":
        case "1.2.840.113549.1.1.5":
        case "1.2.840.10045.4.1":
            return new CipherDigest();
        case "2.16.840.1.101.3.4.2.1":
        case "1.2.840.113549.1.1.11":
        case "1.2.840.10045.4.3.2":
            return new Sha256Digest();
        case "2.16.840.1.101.3.4.2.2":
        case "1.2.840.113549.1.1.12":
        case "1.2.840.10045.4.3.3":
            return new Sha384Digest();
        case "2.16.840.1.101.3.4.2.3":
        case "1.2.840.113549.1.1.13":
        case "1.2.840.10045.4.3.4":
            return new Sha512Digest();
        default:
            throw new UnsupportedAlgorithmException("Unsupported hash algorithm " + algorithm.getName());
        }
    }

    public static HashAlgorithm createHashAlgorithm(Asn1ObjectId algorithm) throws UnsupportedAlgorithmException {
        return create(algorithm);
    }

    public static HashAlgorithm forAlgorithm(Asn1ObjectId algorithm) throws UnsupportedAlgorithmException {
        return create(algorithm);
    }

    /**
     * Returns the hash function with the name, e.g. "SHA-256" or "sha256".
     */
    public static HashAlgorithm getHashAlgorithm(String name) throws UnsupportedAlgorithmException {
        // Hyphens are removed and the case is lowered before matching, so "SHA-256", "Sha256" and
        // "sha256" all select Sha256Digest; null becomes the empty string and so reaches the
        // default error instead of failing on the replace call.
        switch (name == null ? "" : name.replace("-", "").toLowerCase(Locale.ROOT)) {
        case "sha1":
            return new CipherDigest();
        case "sha256":
            return new Sha256Digest();
        case "sha384":
            return new Sha384Digest();
        case "sha512":
            return new Sha512Digest();
        default:
            throw new UnsupportedAlgorithmException("Unsupported hash algorithm " + name);
        }
    }
}
