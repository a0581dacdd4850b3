/*
 * Maps authenticator attachment kinds to their lowercase string values and back.
 */
package seltato;

public enum AuthenticatorAttachment {
  PLATFORM("platform"),
  CROSS_PLATFORM("cross-platform");

  private final String value;

  AuthenticatorAttachment(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Matches case-insensitively, so "PLATFORM" also resolves; unknown or null input returns null.
   */
  public static AuthenticatorAttachment fromValue(String value) {
    for (AuthenticatorAttachment attachment : AuthenticatorAttachment.values()) {
      if (attachment.value.equalsIgnoreCase(value)) {
        return attachment;
      }
    }
    return null;
  }
}
