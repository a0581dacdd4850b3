package seltato;

/**
 * A private key that the program holds itself: an {@link RsaPrivateKey} or an elliptic curve key.
 */
public interface PrivateKeySpec {
}
