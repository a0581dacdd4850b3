/*
 * Keeps fixed tables of e-mail pattern type ids and their descriptions, grouped into account,
 * signature-portal and SMS OTP id sets, and serves as the DAO for EMailPttrnType. The static block
 * fills one local map per group, exposes each group's key set read-only, then merges all groups
 * into one description lookup. Ids 56 to 58 belong both to the account group and to the SMS OTP
 * set.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailPttrnType;

public class EMailPatternTypeHandler extends AbstractDao<EMailPttrnType> {
  
  /**
   * Union of all groups; getDescription reads only this map.
   */
  private static final Map<Integer, String>                  descriptionsById;
  /**
   * The sets are unmodifiable views, but the fields themselves are public and non-final, so other
   * code can replace them.
   */
  public static Set<Integer>                                 emptyTypeIds;
  public static Set<Integer>                                 emailValidationIds;
  public static Set<Integer>                                 signaturePortalIds;
  public static Set<Integer>                                 smsOtpIds;
  
  static {
    Map<Integer, String> emptyTypes = new HashMap<>();
    // emptyTypes is never filled, so emptyTypeIds is always empty and adds nothing to the merged
    // map.
    emptyTypeIds = Collections.unmodifiableSet(emptyTypes.keySet());
    
    Map<Integer, String> accountTypes = new HashMap<>();
    // Account ids are 1 to 3, 9 to 11, 13 to 17, 42, 43, 49, 50, 54 to 61 and 65 to 67; each
    // description starts with its two-digit id.
    accountTypes.put(1, "01_e-mail_address_validation");
    accountTypes.put(2, "02_lock_secsign_id");
    accountTypes.put(3, "03_restoration_code_validation");
    accountTypes.put(9, "09_account_created");
    accountTypes.put(10, "10_otp_per_mail");
    accountTypes.put(11, "11_account_for_intern_user_created");
    accountTypes.put(13, "13_account_imported");
    accountTypes.put(14, "14_init_password_for_generated_certificate");
    accountTypes.put(15, "15_signup_invitation");
    accountTypes.put(16, "16_password_forgotten");
    accountTypes.put(17, "17_sending_otp_by_mail_with_url_link");
    
    accountTypes.put(42, "42_confirm_otp_to_register_account");
    accountTypes.put(43, "43_confirm_otp_to_reset_password");
    
    accountTypes.put(49, "49_softkey_will_expire");
    accountTypes.put(50, "50_timestamp_quota_will_expire");
    
    accountTypes.put(54, "54_requested_certificate_issued");
    accountTypes.put(55, "55_smartcard_renewal_invitation");
    accountTypes.put(56, "56_general_confirmtion_with_sms_otp");
    accountTypes.put(57, "57_new_telephone_number_confirmation_with_sms_otp");
    accountTypes.put(58, "58_restoration_code_by_sms");
    accountTypes.put(59, "59_changed_mobile_phone_number");
    accountTypes.put(60, "60_login_permissions_verification");
    accountTypes.put(61, "61_signature_contingent_invitation");
    
    accountTypes.put(65, "65_certificate_signing_request");
    accountTypes.put(66, "66_softkey_download_link");
    accountTypes.put(67, "67_requested_certificate_rejected");
    
    // Holds every account id above, for example 49 and 66 as well as 1.
    emailValidationIds = Collections.unmodifiableSet(accountTypes.keySet());
    
    // Portal ids are 18 to 41, 44 to 48, 51 to 53 and 62 to 64; the order of the puts does not
    // matter because the map is only read by key.
    Map<Integer, String> portalTypes = new HashMap<>();
    portalTypes.put(18,
        "18_signature_portal_-_external_signature");
    portalTypes.put(19,
        "19_signature_portal_-_closure_-_workflow_finished");
    portalTypes.put(20,
        "20_signature_portal_-_closure_-_workflow_error");
    portalTypes.put(21,
        "21_signature_portal_-_closure_-_workflow_rejected");
    portalTypes.put(22,
        "22_signature_portal_-_otp_for_external_signature");
    portalTypes.put(23,
        "23_signature_portal_-_workflow_inform_to_sign");
    portalTypes.put(24,
        "24_signature_portal_-_workflow_finished");
    portalTypes.put(25,
        "25_signature_portal_-_workflow_finished_for_workflow_starter");
    portalTypes.put(26,
        "26_signature_portal_-_workflow_finished_for_external_signer");
    portalTypes.put(27,
        "27_signature_portal_-_workflow_rejected");
    portalTypes.put(28,
        "28_signature_portal_-_workflow_rejected_for_workflow");
    portalTypes.put(29,
        "29_signature_portal_-_workflow_rejected_for_external_signer");
    portalTypes.put(30,
        "30_signature_portal_-_workflow_waiting_for_approval");
    portalTypes.put(31,
        "31_signature_portal_-_workflow_error");
    portalTypes.put(32,
        "32_signature_portal_-_workflow_error_for_workflow_starter");
    portalTypes.put(33,
        "33_signature_portal_-_workflow_error_for_external_user");
    portalTypes.put(34,
        "34_signature_portal_-_workflow_delegation");
    portalTypes.put(35,
        "35_signature_portal_-_workflow_delegation_for_external_signer");
    portalTypes.put(36,
        "36_signature_portal_-_workflow_reminding");
    portalTypes.put(37,
        "37_signature_portal_-_workflow_reminding_for_external_signer");
    portalTypes.put(38,
        "38_signature_portal_-_workflow_reminding_open_workflows_for_workflow_starter");
    portalTypes.put(39,
        "39_signature_portal_-_workflow_reminding_open_placeholder_for_workflow_starter");
    portalTypes.put(40,
        "40_signature_portal_-_workflow_inform_signer_no_action_required");
    portalTypes.put(41,
        "41_signature_portal_-_workflow_inform_signer_no_action_required_for_external_signer");
    portalTypes.put(44,
        "44_signature_portal_-_information_email_about_deleted_expired_workflows");
    portalTypes.put(45,
        "45_signature_portal_-_information_email_about_deleted_inactive_workflows");
    portalTypes.put(46,
        "46_signature_portal_-_information_email_about_deleted_archived_workflows");
    portalTypes.put(62,
        "62_signature_portal_-_information_email_about_workflow_deletion");
    portalTypes.put(47,
        "47_signature_portal_-_warning_secsigner_certificate_expiration");
    portalTypes.put(48,
        "48_signature_portal_-_warning_remote_signature_account_identification_expiration");
    portalTypes.put(51,
        "51_signature_portal_-_workflow_invalidated");
    portalTypes.put(52,
        "52_signature_portal_-_workflow_invalidated_for_workflow");
    portalTypes.put(53,
        "53_signature_portal_-_workflow_invalidated_for_external_signer");
    portalTypes.put(63,
        "63_missing_fixed_signature_image_in_user_profile");
    portalTypes.put(64,
        "64_signature_portal_-_information_email_about_workflow_created_waiting_to_be_started");
    signaturePortalIds = Collections.unmodifiableSet(portalTypes.keySet());
    
    // The groups share no ids, so no putAll overwrites an earlier entry; if one did, the group
    // merged later would win.
    Map<Integer, String> allTypes = new HashMap<>();
    allTypes.putAll(emptyTypes);
    allTypes.putAll(accountTypes);
    allTypes.putAll(portalTypes);
    descriptionsById = Collections.unmodifiableMap(allTypes);
    
    // Only the key set is kept; the Boolean values are never read.
    Map<Integer, Boolean> smsOtpTypes = new HashMap<>();
    smsOtpTypes.put(56, Boolean.TRUE);
    smsOtpTypes.put(57, Boolean.TRUE);
    smsOtpTypes.put(58, Boolean.TRUE);
    smsOtpIds = Collections.unmodifiableSet(smsOtpTypes.keySet());

  }
  
  /**
   * Returns null for ids in no group, for example 4 or 12.
   */
  public static String getDescription(Integer i) {
    return descriptionsById.get(i);
  }
  
  /**
   * True only for 56, 57 and 58.
   */
  public static boolean isSmsOtp(Integer i) {
    return smsOtpIds.contains(i);
  }

  public EMailPatternTypeHandler(RequestContext rc, DaoSettings daoSettings) {
    super(rc, daoSettings);
  }
  
  @Override
  protected EMailPttrnType create() {
    return new EMailPttrnType();
  }
  
  /**
   * Runs the inherited check with false as its third argument.
   */
  @Override
  public void checkAll(Entity e, Connection c) throws ServiceException, FieldValidationException, SQLException {
    check(e, c, false);
  }

}
