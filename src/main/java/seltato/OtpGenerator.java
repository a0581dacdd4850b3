/*
 * Makes numeric one-time codes: an HMAC over the bytes of the moving factor, keyed with key, is
 * cut down to codeDigits decimal digits.
 */
package seltato;

public class OtpGenerator {
  private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

  private static byte[] computeHmac(HashAlgorithm algorithm, byte[] data, byte[] key) {
    HmacEngine engine = new HmacEngine(algorithm);
    return engine.compute(key, data);
  }

  public static String generate(byte[] key, long movingFactor, int codeDigits) {
    return generate(key, movingFactor, codeDigits, new CipherDigest());
  }

  public static String generate(byte[] key, long movingFactor, int codeDigits, HashAlgorithm algorithm) {
    byte[] hash = computeHmac(algorithm, ArrayUtil.toBytes(movingFactor), key);
    return truncate(hash, codeDigits);
  }

  /**
   * The offset is the low nibble of the last byte; e.g. 0x5A gives 10, so bytes 10 to 13 form a
   * 31-bit number. The hash needs at least offset + 4 bytes.
   */
  public static String truncate(byte[] hash, int codeDigits) {
    int offset = hash[hash.length - 1] & 0xF;

    int truncatedHash = (0x7f & hash[offset]) << 24
        | (0xff & hash[(offset + 1)]) << 16
        | (0xff & hash[(offset + 2)]) << 8
        | 0xff & hash[(offset + 3)];

    // codeDigits must be 0 to 8 to index POWERS_OF_TEN; with 6 digits, 1234 is padded to 001234.
    truncatedHash %= POWERS_OF_TEN[codeDigits];

    String result = Integer.toString(truncatedHash);
    while (result.length() < codeDigits)
      result = "0" + result;
    return result;
  }
}
