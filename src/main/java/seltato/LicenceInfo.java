/*
 * A plain holder of licence counters. Setters exist only for the account counts and the start of
 * the counting year; the signature, identification, login, message and deactivation counts have
 * getters alone.
 */
package seltato;

import java.util.Date;

/**
 * The counts that the licence limits: accounts by kind, and the signatures, identifications,
 * logins and messages of the counting year. A count of events the server does not record stays 0.
 */
public class LicenceInfo {

  /**
   * Held as an int, unlike the per-kind counts that follow, which are long.
   */
  private int totalAccounts;
  /**
   * Null by default, so a new instance reads as having no account limit until a value is set.
   */
  private Integer availableAccounts;
  private long mobileAccounts;
  private long smartcardAccounts;
  private long pinAccounts;
  private long externalUser;
  /**
   * From here through deactivatedDeletedIds, no code in this class assigns the fields, and since
   * they are private their getters return the default 0.
   */
  private long activeExternalUser;
  private long sigAndDocHash;
  private long verifiedSigs;
  private long numPagesOfVerifiedSigs;
  private long verifiedEmailSigs;
  private long createdSimpleSigs;
  private long createdAdvancedSigs;
  private long rmtIdentifications;
  private long eidIdentifications;
  private long createdAdvancedSealSigs;
  private long createdQualifiedSealIdSigs;
  private long createdQualifiedSigs;
  private long createdQualifiedSealSigs;
  private long createdSimpleRmtSigs;
  private long createdAdvancedRmtSigs;
  private long createdQualifiedRmtSigs;
  private long createdQualifiedRmtSealSigs;
  private long createdEmailSigs;
  private long secRouterLogins;
  private long secSignIdLogins;
  private long passwordLogins;
  private long fidoLogins;
  private long totpLogins;
  private long mailOtpLogins;
  private long sms;
  private long deactivatedDeletedIds;
  /**
   * Null until setCountYearStart is called.
   */
  private Date countYearStart;

  public int getTotalAccounts() { return totalAccounts; }
  /**
   * There is no range check, so a negative count is stored as given.
   */
  public void setTotalAccounts(int totalAccounts) { this.totalAccounts = totalAccounts; }
  /** The accounts that may still be created; null when the licence sets no limit. */
  public Integer getAvailableAccounts() { return availableAccounts; }
  /**
   * Passing null restores the no-limit reading, whereas 0 means no further account may be created.
   */
  public void setAvailableAccounts(Integer availableAccounts) { this.availableAccounts = availableAccounts; }
  public long getMobileAccounts() { return mobileAccounts; }
  public void setMobileAccounts(long mobileAccounts) { this.mobileAccounts = mobileAccounts; }
  public long getSmartcardAccounts() { return smartcardAccounts; }
  public void setSmartcardAccounts(long smartcardAccounts) { this.smartcardAccounts = smartcardAccounts; }
  public long getPinAccounts() { return pinAccounts; }
  public void setPinAccounts(long pinAccounts) { this.pinAccounts = pinAccounts; }
  public long getExternalUser() { return externalUser; }
  /**
   * externalUser has a setter, but activeExternalUser, read next, does not.
   */
  public void setExternalUser(long externalUser) { this.externalUser = externalUser; }
  public long getActiveExternalUser() { return activeExternalUser; }
  public long getSigAndDocHash() { return sigAndDocHash; }
  public long getVerifiedSigs() { return verifiedSigs; }
  public long getNumPagesOfVerifiedSigs() { return numPagesOfVerifiedSigs; }
  public long getVerifiedEmailSigs() { return verifiedEmailSigs; }
  public long getCreatedSimpleSigs() { return createdSimpleSigs; }
  public long getCreatedAdvancedSigs() { return createdAdvancedSigs; }
  public long getRmtIdentifications() { return rmtIdentifications; }
  public long getEidIdentifications() { return eidIdentifications; }
  public long getCreatedAdvancedSealSigs() { return createdAdvancedSealSigs; }
  public long getCreatedQualifiedSealIdSigs() { return createdQualifiedSealIdSigs; }
  public long getCreatedQualifiedSigs() { return createdQualifiedSigs; }
  public long getCreatedQualifiedSealSigs() { return createdQualifiedSealSigs; }
  public long getCreatedSimpleRmtSigs() { return createdSimpleRmtSigs; }
  public long getCreatedAdvancedRmtSigs() { return createdAdvancedRmtSigs; }
  public long getCreatedQualifiedRmtSigs() { return createdQualifiedRmtSigs; }
  public long getCreatedQualifiedRmtSealSigs() { return createdQualifiedRmtSealSigs; }
  public long getCreatedEmailSigs() { return createdEmailSigs; }
  public long getSecRouterLogins() { return secRouterLogins; }
  public long getSecSignIdLogins() { return secSignIdLogins; }
  public long getPasswordLogins() { return passwordLogins; }
  public long getFidoLogins() { return fidoLogins; }
  public long getTotpLogins() { return totpLogins; }
  public long getMailOtpLogins() { return mailOtpLogins; }
  /**
   * The SMS count, like the login counts above it, can only be read here.
   */
  public long getSms() { return sms; }
  public long getDeactivatedDeletedIds() { return deactivatedDeletedIds; }
  public Date getCountYearStart() { return countYearStart; }
  /**
   * Stores the given Date object itself, not a copy, so changing that Date later also changes what
   * getCountYearStart returns.
   */
  public void setCountYearStart(Date countYearStart) { this.countYearStart = countYearStart; }
}
