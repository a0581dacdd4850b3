/*
 * Verifies EdDSA signatures over byte arrays with the JDK's own KeyFactory and Signature
 * providers, and probes once whether the running JDK offers them. verifySignature first wraps the
 * raw public key bytes into an X.509 encoding in toPublicKey, then runs the init, update and
 * verify steps in verifyWithKey. Both steps log any failure and turn it into an
 * IllegalArgumentException, so callers get true, false or that exception.
 */
package seltato;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class EdDsaVerifier {

  /**
   * Cached probe result: null until isEdDsaSupported first runs, then reused.
   */
  private static Boolean eddsaSupported;

  /**
   * Returns true if the current JDK version supports EdDSA.
   *
   * @return true if the current JDK version supports EdDSA.
   */
  public static boolean isEdDsaSupported() {
    if (eddsaSupported == null) {
      try {
        // getInstance throws NoSuchAlgorithmException when the algorithm is missing, so an
        // unsupported JDK normally lands in the catch below rather than in the else branch.
        if ((getKeyFactory() != null) && (getSignatureInstance() != null)) {
          eddsaSupported = Boolean.TRUE;

          Log.debug("EdDSA is supported on this java version");
        } else {
          eddsaSupported = Boolean.FALSE;

          Log.debug("EdDSA is not supported on this java version");
        }
      } catch (NoSuchAlgorithmException e) {
        eddsaSupported = Boolean.FALSE;

        Log.debug("EdDSA is not supported on this java version");
      }
    }

    return eddsaSupported;
  }

  private static KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
    return KeyFactory.getInstance("EdDSA");
  }

  private static Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return Signature.getInstance("EDDSA");
  }

  public static boolean verifySignature(final byte[] publicKey,
                                        final byte[] data,
                                        final byte[] signature) {
    return verifyWithKey(toPublicKey(publicKey), data, signature);
  }

  private static boolean verifyWithKey(final PublicKey publicKey,
                                       final byte[] data,
                                       final byte[] signature) {
    try {
      final Signature sig = getSignatureInstance();

      sig.initVerify(publicKey);
      sig.update(data);

      return sig.verify(signature);
    } catch (final Exception e) {
      Log.exception(e);

      Log.error("Can't verify EdDSA signature: " + e.getMessage());

      // A false result means a well-formed signature that does not match; errors such as a wrong
      // key type or a malformed signature surface as this exception instead.
      throw new IllegalArgumentException("Can't verify the EdDSA signature.");
    }
  }

  /**
   * Wraps the raw key bytes into an X.509 SubjectPublicKeyInfo structure and decodes it.
   */
  private static PublicKey toPublicKey(final byte[] rawKey) {
    try {
      final AsnSequence dataToEncode = new AsnSequence(true);

      final AlgorithmIdentifier algId =
          new AlgorithmIdentifier(Asn1ObjectId.lookup(Asn1ObjectId.EDDSA),
                                  null);

      dataToEncode.add(algId);
      // The raw key goes in as a BIT STRING with zero unused bits after an algorithm identifier
      // without parameters, the SubjectPublicKeyInfo layout that X509EncodedKeySpec decodes.
      dataToEncode.add(new BitStringValue((byte) 0, rawKey));

      final byte[] encodedkey = dataToEncode.encode();
      final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedkey);

      return getKeyFactory().generatePublic(keySpec);
    } catch (final Exception e) {
      Log.exception(e);

      Log.error("Can't convert EdDSA public key: " + e.getMessage());

      throw new IllegalArgumentException("Can't convert the EdDSA public key.");
    }
  }
}
