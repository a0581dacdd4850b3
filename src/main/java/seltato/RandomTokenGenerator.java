package seltato;

import java.util.Random;

/**
 * Random token generator. Each generated token is made of 64 random bytes, encoded as a string.
 *
 */
public class RandomTokenGenerator {

  /**
   * Generates the token.
   *
   * @return the token.
   */
  public static String generateToken() {
    // Draws 64 random bytes. With padded Base64 that is 88 characters.
    final Random rand = RequestContext.getRandom();

    final byte[] token = new byte[64];

    rand.nextBytes(token);

    return Base64Codec.encode(token);
  }


  /**
   * Generates the nonce.
   *
   * @return the nonce.
   */
  public static String generateNonce() {
    // Same construction as generateToken: 64 random bytes, Base64-encoded.
    final Random rand = RequestContext.getRandom();

    final byte[] nonce = new byte[64];

    rand.nextBytes(nonce);

    return Base64Codec.encode(nonce);
  }
}
