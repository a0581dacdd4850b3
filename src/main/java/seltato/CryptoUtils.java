package seltato;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Coding of key names and secrets that the configuration and the database hold. */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /**
   * Decrypts a secret that the database holds encrypted (a smartcard's security officer PIN):
   * Base64 of a 12-byte IV followed by the AES-GCM cipher text, under the SHA-256 of the key
   * configured in smartcard.pin.key. Null stays null.
   */
  public static String decrypt(String encrypted) {
    if (encrypted == null) {
      return null;
    }
    String key = RequestContext.getInstance().getConfig().get("smartcard.pin.key", null);
    if (key == null) {
      throw new IllegalStateException("No key to decrypt the stored PIN is configured (smartcard.pin.key).");
    }
    try {
      byte[] data = java.util.Base64.getDecoder().decode(encrypted);
      byte[] aesKey = java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"),
          new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
      return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalStateException("Cannot decrypt the stored PIN: " + e.getMessage(), e);
    }
  }

  /** The key name with its percent-escapes (as in "my%20key") resolved; null stays null. */
  public static String decode(String keyName) {
    return keyName == null ? null : URLDecoder.decode(keyName.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
