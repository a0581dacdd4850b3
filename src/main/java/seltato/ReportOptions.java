package seltato;

/**
 * Plain option holder. Arrays are stored and returned by reference, so callers share them with
 * this object.
 */
public class ReportOptions {
  private byte[][] certificates;
  private ValidationPolicy policy;
  /**
   * Package-visible, so code in seltato can read or set it without the accessors.
   */
  boolean enabled;
  private Long validityTime;
  /**
   * Tells "never set" apart from "explicitly set to null", which validityTime alone cannot.
   */
  private boolean validityTimeSet;
  private ReportExtension[] extensions;
  private Integer level;
  private Boolean critical;
  /**
   * The boolean flags default to false until set.
   */
  private boolean useCache;
  private boolean strict;
  private boolean verbose;

  /**
   * Sets the encoded certificates.
   *
   * @param certificates the certificates.
   */
  public void setCertificates(byte[][] certificates) {
    this.certificates = certificates;
  }

  /**
   * Retrieves the encoded certificates.
   *
   * @return the certificates.
   */
  public byte[][] getCertificates() {
    return certificates;
  }

  /**
   * Sets the validation policy to use for checking.
   *
   * @param policy the policy.
   */
  public void setPolicy(ValidationPolicy policy) {
    this.policy = policy;
  }

  /**
   * Returns the (optional) validation policy to use for checking.
   *
   * @return the policy (may be null).
   */
  public ValidationPolicy getPolicy() {
    return policy;
  }

  /**
   * Sets the enabled flag.
   *
   * @param enabled enabled flag.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Retrieves the enabled flag.
   *
   * @return enabled flag.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Retrieves the validity time, or null, if it is not set.
   *
   * @return validity time (may be null).
   */
  public Long getValidityTime() {
    return validityTime;
  }

  /**
   * Sets the validity time and marks it as set.
   *
   * @param validityTime validity time (may be null).
   */
  public void setValidityTime(Long validityTime) {
    // Marks the value as set even when it is null; nothing here clears the flag again.
    this.validityTime = validityTime;
    this.validityTimeSet = true;
  }

  /**
   * Returns whether {@link #setValidityTime(Long)} was called before.
   *
   * @return whether the validity time has been set.
   */
  public boolean isValidityTimeSet() {
    return validityTimeSet;
  }

  /**
   * Sets the (optional) extensions.
   *
   * @param extensions extensions.
   */
  public void setExtensions(ReportExtension[] extensions) {
    this.extensions = extensions;
  }

  /**
   * Returns the (optional) extensions.
   *
   * @return the extensions.
   */
  public ReportExtension[] getExtensions() {
    return extensions;
  }

  /**
   * Returns the report level (@see {@link #setLevel(Integer)}.
   *
   * @return the report level.
   */
  public Integer getLevel() {
    return level;
  }

  /**
   * Sets the report level.
   *
   * @param level level constant.
   */
  public void setLevel(Integer level) {
    this.level = level;
  }

  /**
   * Sets the critical flag.
   *
   * @param critical critical flag.
   */
  public void setCritical(Boolean critical) {
    this.critical = critical;
  }

  /**
   * Retrieves the critical flag.
   *
   * @return critical flag (may be null).
   */
  public Boolean getCritical() {
    return critical;
  }

  /**
   * Sets to true if the internal cache is to be used.
   *
   * @param useCache cache usage flag.
   */
  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  /**
   * Returns the information, whether the cache may be used.
   *
   * @return cache usage flag.
   */
  public boolean isUseCache() {
    return useCache;
  }

  /**
   * Sets the strict flag.
   *
   * @param strict strict flag.
   */
  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  /**
   * Returns the strict flag.
   *
   * @return strict flag.
   */
  public boolean isStrict() {
    return strict;
  }

  /**
   * Sets the verbose flag for reports.
   *
   * @param verbose verbose flag.
   */
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Returns the verbose flag for reports.
   *
   * @return true/false (default=false).
   */
  public boolean isVerbose() {
    return verbose;
  }

}
