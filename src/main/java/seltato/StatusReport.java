package seltato;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A status report as received.
 *
 */
public class StatusReport extends MetadataFieldReader implements Comparable<StatusReport> {

  /**
   * The status report as json object.
   */
  private JsonObject json;

  /**
   * The statuses which are regarded as Fido certified.
   */
  private static List<String> FIDO_CERTIFIED_STATUSES = Arrays.asList("FIDO_CERTIFIED", "FIDO_CERTIFIED_L1", "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2",
                                                                      "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus");

  /**
   * Constructs a new instance using a json object.
   *
   * @param json The json object to be used.
   */
  public StatusReport(final JsonObject json) {
    this.json = json;
  }

  /**
   * Returns the encode status as string.
   *
   * @return the encode status as string.
   */
  public String getStatus() {
    // Returns "" when the report has no status, and "" matches no certified status.
    return getStringField("status", json);
  }

  /**
   * Returns the effective date as string.
   *
   * @return the effective date as string.
   */
  public String getEffectiveDate() {
    return getStringField("effectiveDate", json);
  }

  /**
   * Returns the authenticator version as string.
   *
   * @return the authenticator version as string.
   */
  public String getAuthenticatorVersion() {
    return getStringField("authenticatorVersion", json);
  }

  /**
   * Returns the certificate as string.
   *
   * @return the certificate as string.
   */
  public String getCertificate() {
    return getStringField("certificate", json);
  }

  /**
   * Returns the URL as string.
   *
   * @return the URL as string.
   */
  public String getUrl() {
    return getStringField("url", json);
  }

  /**
   * Returns the certification descriptor as string.
   *
   * @return the certification descriptor as string.
   */
  public String getCertificationDescriptor() {
    return getStringField("certificationDescriptor", json);
  }

  /**
   * Returns the certificate number as string.
   *
   * @return the certificate number as string.
   */
  public String getCertificateNumber() {
    return getStringField("certificateNumber", json);
  }

  /**
   * Returns the certification policy version as string.
   *
   * @return the certification policy version as string.
   */
  public String getCertificationPolicyVersion() {
    return getStringField("certificationPolicyVersion", json);
  }

  /**
   * Returns the certification requirements version as string.
   *
   * @return the certification requirements version as string.
   */
  public String getCertificationRequirementsVersion() {
    return getStringField("certificationRequirementsVersion", json);
  }

  /**
   * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer as this object is less than, equal to,
   * or greater than the specified
   * object.
   *
   * @param other the object to be compared.
   *
   * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
   */
  @Override
  @SuppressWarnings("squid:S1192")
  public int compareTo(final StatusReport other) {
    // Dated reports sort ascending and reports without a date sort last. Identical strings return
    // 0 before any parsing, so two empty dates compare equal.
    if (getEffectiveDate().equals(other.getEffectiveDate())) {
      return 0;
    }

    if (getEffectiveDate().isEmpty()) {
      return 1;
    }

    if (other.getEffectiveDate().isEmpty()) {
      return -1;
    }

    // Dates must match yyyy-MM-dd. Otherwise compareTo throws IllegalArgumentException, which
    // aborts any sort over these reports. A new formatter is created per call because
    // SimpleDateFormat keeps mutable state.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    final Date thisDate;
    final Date otherDate;

    try {
      thisDate = sdf.parse(getEffectiveDate());
      otherDate = sdf.parse(other.getEffectiveDate());
    } catch (ParseException pe) {
      Log.exception(pe);
      throw new IllegalArgumentException("Can't parse effective date");
    }

    if (thisDate.before(otherDate)) {
      return -1;
    }

    // Reached only for differing strings. Any date that is not before the other counts as later.
    return 1;
  }

  /**
   * Returns wether the status is FIDO certified or not.
   *
   * @return wether the status is FIDO certified or not.
   */
  public boolean isFidoCertified() {
    // This is the same status set that hasFidoCertified in MetadataPayload checks. A change to one
    // should be made in both.
    return FIDO_CERTIFIED_STATUSES.contains(getStatus());
  }
}
