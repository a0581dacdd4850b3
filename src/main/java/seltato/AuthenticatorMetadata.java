package seltato;

import java.util.List;
import java.util.Map;

/**
 * The metadata of an authenticator as received from the FIDO Alliance.
 *
 */
public class AuthenticatorMetadata extends MetadataFieldReader {

  /**
   * The metadata as json object.
   */
  private JsonObject metadata;

  /**
   * Constructs a new instance.
   *
   * @param metadata The metadata as json object.
   */
  public AuthenticatorMetadata(final JsonObject metadata) {
    this.metadata = metadata;
  }

  /**
   * Helper to retrieve the authenticatorGetInfo object.
   *
   * @return the authenticatorGetInfo object or <code>null</code>.
   */
  private final JsonObject getInfoObject() {
    // Any exception becomes null. Because the field helpers turn a null object into "", every
    // getter reading authenticatorGetInfo returns its default when that object is missing.
    try {
      return metadata.getJsonObject("authenticatorGetInfo");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Helper to retrieve the options object.
   *
   * @return the options object or <code>null</code>.
   */
  private final JsonObject getOptionsObject() {
    try {
      // Null if either authenticatorGetInfo or its options object is missing, so the option
      // getters fall back to their defaults.
      return metadata.getJsonObject("authenticatorGetInfo").getJsonObject("options");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the AAID from the metadata.
   *
   * @return the AAID from the metadata.
   */
  public String getAaid() {
    return getStringField("aaid", metadata);
  }

  /**
   * Returns the AAGUID from the metadata.
   *
   * @return the AAGUID from the metadata.
   */
  public String getAaguid() {
    return getStringField("aaguid", metadata);
  }

  /**
   * Returns the attestation certificate key identifiers from the metadata.
   *
   * @return the attestation certificate key identifiers list from the metadata.
   */
  public String getAttestationCertificateKeyIdentifiers() {
    return getJoinedListField("attestationCertificateKeyIdentifiers", metadata);
  }

  /**
   * Returns the authenticator get info json string from the metadata.
   *
   * @return the authenticator get info json string from the metadata.
   */
  public String getAuthenticatorInfoJson() {
    return getJsonField("authenticatorGetInfo", metadata);
  }

  /**
   * Returns the description from the metadata.
   *
   * @return the description from the metadata.
   */
  public String getDescription() {
    return getStringField("description", metadata);
  }

  /**
   * Returns the TC display summary.
   *
   * @return the TC display summary.
   */
  public String getTcDisplaySummary() {
    try {
      // There are three outcomes: a summary such as "Type: any, ContentType: image/png", "not
      // available" when tcDisplay is absent or empty, and "" when tcDisplay cannot be read as an
      // array.
      if (metadata.has("tcDisplay") && (metadata.getJsonArray("tcDisplay").length() > 0)) {
        return "Type: " + getJoinedListField("tcDisplay", metadata) + ", ContentType: " + getStringField("tcDisplayContentType", metadata);
      }

      return "not available";
    } catch (JsonException e) {
      return "";
    }
  }

  /**
   * Returns the key restricted flag from the metadata.
   *
   * @return the key restricted flag from the metadata.
   */
  @SuppressWarnings("squid:S1192")
  public String getKeyRestricted() {
    // An absent field is reported as "true", not "".
    final String ret = getStringField("isKeyRestricted", metadata);

    if (ret.isEmpty()) {
      return "true";
    }

    return ret;
  }

  /**
   * Returns the fresh user verification required flag from the metadata.
   *
   * @return the fresh user verification required flag from the metadata.
   */
  public String getFreshUserVerificationRequired() {
    // An absent field is reported as "true", not "".
    final String ret = getStringField("isFreshUserVerificationRequired", metadata);

    if (ret.isEmpty()) {
      return "true";
    }

    return ret;
  }

  /**
   * Returns the protocol family from the metadata.
   *
   * @return the protocol family from the metadata or <code>""</code>.
   */
  public String getProtocolFamily() {
    return getStringField("protocolFamily", metadata);
  }

  /**
   * Returns the authenticator version from the metadata.
   *
   * @return the authenticator version from the metadata or <code>""</code>.
   */
  public String getAuthenticatorVersion() {
    return getStringField("authenticatorVersion", metadata);
  }

  /**
   * Returns the authentication algorithms from the metadata.
   *
   * @return the authentication algorithms from the metadata or <code>""</code>.
   */
  public String getAuthenticationAlgorithms() {
    return getJoinedListField("authenticationAlgorithms", metadata);
  }

  /**
   * Returns the public key algorithms and encodings from the metadata.
   *
   * @return the public key algorithms and encodings from the metadata or <code>""</code>.
   */
  public String getPublicKeyAlgAndEncodings() {
    return getJoinedListField("publicKeyAlgAndEncodings", metadata);
  }

  /**
   * Returns the attestation types from the metadata.
   *
   * @return the attestation types from the metadata or <code>""</code>.
   */
  public String getAttestationTypes() {
    return getJoinedListField("attestationTypes", metadata);
  }

  /**
   * Returns the key protection from the metadata.
   *
   * @return the key protection from the metadata or <code>""</code>.
   */
  public String getKeyProtection() {
    return getJoinedListField("keyProtection", metadata);
  }

  /**
   * Returns the matcher protection from the metadata.
   *
   * @return the matcher protection from the metadata or <code>""</code>.
   */
  public String getMatcherProtection() {
    return getJoinedListField("matcherProtection", metadata);
  }

  /**
   * Returns the crypto strength from the metadata.
   *
   * @return the crypto strength from the metadata or <code>""</code>.
   */
  public String getCryptoStrength() {
    return getStringField("cryptoStrength", metadata);
  }

  /**
   * Returns the attachment hint from the metadata.
   *
   * @return the attachment hint from the metadata or <code>""</code>.
   */
  public String getAttachmentHint() {
    return getJoinedListField("attachmentHint", metadata);
  }

  /**
   * Returns the icon from the metadata.
   *
   * @return the icon from the metadata or <code>""</code>.
   */
  public String getIcon() {
    return getStringField("icon", metadata);
  }

  /**
   * Returns the user verification details from the metadata.
   *
   * @return the user verification details from the metadata or <code>""</code>.
   */
  public String getUserVerificationDetails() {
    // Each inner array becomes one numbered line, e.g. [[fingerprint_internal,
    // passcode_internal],[presence_internal]] gives "1. fingerprint_internal,
    // passcode_internal\n2. presence_internal\n". Any JsonException discards the partial text and
    // returns "".
    if (!metadata.has("userVerificationDetails")) {
      return "";
    }

    try {
      final StringBuilder builder = new StringBuilder();
      final JsonArray outerList = metadata.getJsonArray("userVerificationDetails");

      for (int i = 0; i < outerList.length(); i++) {
        builder.append(i + 1).append(". ");

        final JsonArray innerList = outerList.getJsonArray(i);

        for (int j = 0; j < innerList.length(); j++) {
          builder.append(innerList.getJsonObject(j).getString("userVerificationMethod"));

          // Puts a separator only between methods, never after the last one.
          if (j < innerList.length() - 1) {
            builder.append(", ");
          }
        }

        builder.append("\n");
      }

      return builder.toString();
    } catch (JsonException e) {
      return "";
    }
  }

  /**
   * Returns the transport data from the metadata.
   *
   * @return the transport data from the metadata or <code>""</code>.
   */
  public String getTransports() {
    // Reads from the nested authenticatorGetInfo object, not from the top level.
    return getJoinedListField("transports", getInfoObject());
  }

  /**
   * Returns the extensions from the metadata.
   *
   * @return the extensions from the metadata or <code>""</code>.
   */
  public String getExtensions() {
    return getJoinedListField("extensions", getInfoObject());
  }

  /**
   * Returns the firmware version from the metadata.
   *
   * @return the firmware version from the metadata or <code>""</code>.
   */
  public String getFirmwareVersion() {
    return getStringField("firmwareVersion", getInfoObject());
  }

  /**
   * Returns the versions from the metadata.
   *
   * @return the versions from the metadata or <code>""</code>.
   */
  public String getVersions() {
    return getJoinedListField("versions", getInfoObject());
  }

  /**
   * Returns the min pin length from the metadata.
   *
   * @return the min pin length from the metadata or <code>""</code>.
   */
  public String getMinPinLength() {
    return getStringField("minPINLength", getInfoObject());
  }

  /**
   * Returns the pinUv auth protocol supported.
   *
   * @return the pinUv auth protocol supported.
   */
  public String getPinUvAuthProtocols() {
    return getJoinedListField("pinUvAuthProtocols", getInfoObject());
  }

  /**
   * Returns a information about the certification level of the device.
   *
   * @return a information about the certification level of the device.
   */
  public String getCertificationLevels() {
    // The output looks like "FIDO level 2+, FIPS-CMVP-2 level 1". Only the key "FIDO" (any case)
    // goes through formatCertificationLevel. Its value must be a Long, or a ClassCastException
    // leaves this method.
    if ((getInfoObject() != null) && getInfoObject().has("certifications")) {
      try {
        final JsonObject certs = getInfoObject().getJsonObject("certifications");
        final StringBuilder stringBuilder = new StringBuilder();
        final Map<String, Object> map = certs.toMap();
        boolean first = true;

        for (final Map.Entry entry : map.entrySet()) {
          if (!first) {
            stringBuilder.append(", ");
          }

          stringBuilder.append((String) entry.getKey()).append(" level ");

          if (((String) entry.getKey()).equalsIgnoreCase("FIDO")) {
            stringBuilder.append(formatCertificationLevel(((Long) entry.getValue()).intValue()));
          } else {
            stringBuilder.append(entry.getValue());
          }

          first = false;
        }

        return stringBuilder.toString();
      } catch (JsonException e) {
        Log.exception(e);
      }
    }

    return "";
  }

  /**
   * Format a number (which is a FIDO key level) to the certification level.
   *
   * @param number The key level to be transformed.
   *
   * @return the corresponding certification level.
   */
  @SuppressWarnings("squid:S1192")
  private static String formatCertificationLevel(final int number) {
    int level;
    boolean hasPlus = false;

    // Odd and even numbers alternate between plain and plus levels: 1 gives "1", 2 gives "1+", 3
    // gives "2", 4 gives "2+", 5 gives "3", 6 gives "3+". Because integer division truncates, 0
    // gives (-1)/2+1 = 1, i.e. "1+".
    if (number % 2 == 0) {
      level = (number - 1) / 2 + 1;
      hasPlus = true;
    } else {
      level = number / 2 + 1;
    }

    return String.valueOf(level) + (hasPlus ? "+" : "");
  }

  /**
   * Returns the remaining discoverable credentials from the metadata.
   *
   * @return the remaining discoverable credentials from the metadata or 'unknown'.
   */
  public String getRemainingDiscoverableCredentials() {
    // An absent field is reported as "unknown" rather than "".
    final String ret = getStringField("remainingDiscoverableCredentials", getInfoObject());

    if (ret.isEmpty()) {
      return "unknown";
    }

    return ret;
  }

  /**
   * Returns if the resident key is supported.
   *
   * @return "true" or "false".
   */
  public String getResidentKeySupport() {
    // An absent rk option defaults to "false".
    final String ret = getStringField("rk", getOptionsObject());

    if (ret.isEmpty()) {
      return "false";
    }

    return ret;
  }


  /**
   * Returns if the platform is a platform device.
   *
   * @return "true" or "false".
   */
  public String getPlatformDevice() {
    final String ret = getStringField("plat", getOptionsObject());

    if (ret.isEmpty()) {
      return "false";
    }

    return ret;
  }

  /**
   * Returns if a client PIN is set.
   *
   * @return "true" or "false".
   */
  public String getClientPin() {
    // The value is normalized through StringUtils.isTrue, so the result is always exactly "true"
    // or "false". The rk, plat and up getters return the stored text unchanged.
    return StringUtils.isTrue(getStringField("clientPin", getOptionsObject())) ? "true" : "false";
  }

  /**
   * Returns the user presence value from the options object.
   *
   * @return "true" or "false".
   */
  public String getUserPresence() {
    // Unlike rk and plat, an absent up option defaults to "true".
    final String ret = getStringField("up", getOptionsObject());

    if (ret.isEmpty()) {
      return "true";
    }

    return ret;
  }

  /**
   * Returns the user verification value from the options object.
   *
   * @return "true" or "false".
   */
  public String getUserVerification() {
    return StringUtils.isTrue(getStringField("uv", getOptionsObject())) ? "true" : "false";
  }

  /**
   * Returns the large blobs value from the options object.
   *
   * @return "true" (with the max size, if known) or "false".
   */
  @SuppressWarnings("squid:S1154")
  public String getLargeBlobs() {
    String ret = getStringField("largeBlobs", getOptionsObject());

    if (ret.isEmpty()) {
      ret = "false";
    }

    // The size suffix is added only when the option is exactly "true" and a size is present, e.g.
    // "true (max size in byte: 1024)".
    if (ret.equals("true") && !getStringField("maxSerializedLargeBlobArray", getInfoObject()).isEmpty()) {
      ret = "true (max size in byte: " + getStringField("maxSerializedLargeBlobArray", getInfoObject()) + ")";
    }

    return ret;
  }

  /**
   * Returns the enterprise attestion value from the options object or "false" if no value is available.
   *
   * @return "true" or "false".
   */
  public String getEnterpriseAttestation() {
    return StringUtils.isTrue(getStringField("ep", getOptionsObject())) ? "true" : "false";
  }

  /**
   * Returns the bio enrollment value from the options object or "false" if no value is available.
   *
   * @return "true" or "false".
   */
  public String getBioEnrollment() {
    return StringUtils.isTrue(getStringField("bioEnroll", getOptionsObject())) ? "true" : "false";
  }

  /**
   * Returns the authenticator config value from the options object or "false" if no value is available.
   *
   * @return "true" or "false".
   */
  public String getAuthnrConfig() {
    final String ret = getStringField("authnrCfg", getOptionsObject());

    if (ret.isEmpty()) {
      return "false";
    }

    return ret;
  }

  /**
   * Returns the credential management value from the options object or "false" if no value is available.
   *
   * @return "true" or "false".
   */
  @SuppressWarnings("squid:S1192")
  public String getCredentialManagement() {
    String ret = getStringField("credMgmt", getOptionsObject());

    if (ret.isEmpty()) {
      ret = "false";
    }

    // credentialMgmtPreview is used only when credMgmt is absent or "false". An explicit "true" in
    // either field gives "true".
    if (ret.equals("false")) {
      if (getStringField("credentialMgmtPreview", getOptionsObject()).equals("true")) {
        ret = "true";
      }
    }

    return ret;
  }

  /**
   * Returns the setMinPinLength value from the options object or "false" if no value is available.
   *
   * @return "true" or "false".
   */
  public String getSetMinPinLength() {
    final String ret = getStringField("setMinPINLength", getOptionsObject());

    if (ret.isEmpty()) {
      return "false";
    }

    return ret;
  }

  /**
   * Returns the always user verification value from the options object or "false" if no value is available.
   *
   * @return "true" or "false".
   */
  public String getAlwaysUv() {
    return StringUtils.isTrue(getStringField("alwaysUv", getOptionsObject())) ? "true" : "false";
  }

  /**
   * Returns the attestation root certificates from the metadata.
   *
   * @return The attestation root certificates from the metadata or <code>null</code>.
   */
  public List<String> getAttestationRootCertificates() {
    // Returns null, not an empty list, both when the field is absent and when it cannot be read.
    // The other getters use "" instead.
    if (!metadata.has("attestationRootCertificates")) {
      return null;
    }

    try {
      return metadata.getJsonArray("attestationRootCertificates").toStringList();
    } catch (JsonException e) {
      Log.exception(e);
    }

    return null;
  }
}
