/*
 * Holds the fixed set of e-mail placeholder tokens, each written as %NAME%, and serves as the DAO
 * for EMailValPattern. Only the keys carry information; every value is an empty string. The static
 * block fills the map once when the class loads, and getPlaceholders hands out a read-only view of
 * it.
 */
package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.EMailValPattern;

public class EMailPlaceholderHandler extends AbstractDao<EMailValPattern> {
  
  /**
   * Mutable and private; the static block is the only code here that writes to it.
   */
  private static Map<String, String> placeholders = new HashMap<>();
  
  static {
    // Server and support tokens come first, then user and account tokens, then workflow tokens,
    // then portal URL tokens; the grouping is only visual, since the map keeps no order.
    placeholders.put("%ID_SERVER_URL%", "");
    placeholders.put("%ID_SERVER_SERVICE_NAME%", "");
    placeholders.put("%ID_SERVER_SERVICE_LOGO%", "");
    placeholders.put("%ID_SERVER_SUPPORT_WEBSITE_URL%", "");
    placeholders.put("%ID_SERVER_SUPPORT_WEBSITE_NAME%", "");
    placeholders.put("%ID_SERVER_SUPPORT_EMAIL_ADDRESS%", "");
    placeholders.put("%ID_SERVER_SUPPORT_PHRASE%", "");
    
    placeholders.put("%SECSIGNID%", "");
    placeholders.put("%USER_NAME%", "");
    placeholders.put("%USER_PASSWORD%", "");
    placeholders.put("%FIRSTNAME%", "");
    placeholders.put("%LASTNAME%", "");
    placeholders.put("%EMAIL_ADDRESS%", "");
    placeholders.put("%EMAIL_ADDRESS_URLENCODED%", "");
    placeholders.put("%CONFIRMATION_LINK%", "");
    placeholders.put("%EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR%", "");
    placeholders.put("%LOCK_TICKET_LINK%", "");
    placeholders.put("%LOCK_TICKET_TIMEOUT_SECONDS%", "");
    placeholders.put("%GENERATED_EPHEMERAL_RESTORATION_CODE%", "");
    placeholders.put("%DAYS_TO_EXPIRY%", "");
    placeholders.put("%RENEWAL_AUTH_CODE%", "");
    placeholders.put("%SOFTKEY_DOWNLOAD_AUTH_CODE%", "");
    placeholders.put("%VALID_NOT_AFTER%", "");
    placeholders.put("%MOBILE_PHONE_NUMBER%", "");
    
    placeholders.put("%WORKFLOW_USER_NAME%", "");
    placeholders.put("%WORKFLOW_NAME%", "");
    placeholders.put("%WORKFLOW_ACTION%", "");
    placeholders.put("%WORKFLOW_STEP%", "");
    placeholders.put("%WORKFLOW_DOCUMENT_NAME%", "");
    placeholders.put("%USER_MESSAGE%", "");
    placeholders.put("%SIGNATURE_URL%", "");
    placeholders.put("%OTP%", "");
    placeholders.put("%OTP_RETURN_URL%", "");
    placeholders.put("%ONBOARDING_LINK%", "");
    placeholders.put("%SIGNUP_LINK%", "");
    placeholders.put("%SUBJECT_SURNAME%", "");
    placeholders.put("%INITIAL_PASSWORD%", "");
    placeholders.put("%EXTERN_SIGNATURE_URL%", "");
    placeholders.put("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%", "");
    placeholders.put("%SIGNATURE_PORTAL_EXT_SIGNATURE_URL%", "");
    placeholders.put("%SIGNATURE_PORTAL_EXT_SIGNATURE_URL_WITHOUT_PROTOCOL%", "");
    placeholders.put("%WORKFLOW_PREV_SIGNER_FIRSTNAME%", "");
    placeholders.put("%WORKFLOW_PREV_SIGNER_LASTNAME%", "");
    placeholders.put("%WORKFLOW_PREV_SIGNER_SECSIGNID%", "");
    placeholders.put("%WORKFLOW_NEXT_SIGNER_FIRSTNAME%", "");
    placeholders.put("%WORKFLOW_NEXT_SIGNER_LASTNAME%", "");
    placeholders.put("%WORKFLOW_NEXT_SIGNER_SECSIGNID%", "");
    placeholders.put("%DOCUMENT_NAMES%", "");
    placeholders.put("%INVALIDATED_DOCUMENT_NAMES%", "");
    placeholders.put("%DOWNLOAD_PORTFOLIO_LINK%", "");
    placeholders.put("%DOWNLOAD_PF_LINK_LIFE%", "");
    placeholders.put("%WORKFLOW_APPROVAL%", "");
    placeholders.put("%WORKFLOW_NOTE%", "");
    placeholders.put("%PORTFOLIO_NOTE%", "");
    placeholders.put("%WORKFLOW_SIGNER_NOTE%", "");
    placeholders.put("%WORKLOW_SIGNER_SECSIGNID%", "");
    placeholders.put("%WORKLOW_SIGNER_TITLE%", "");
    placeholders.put("%WORKLOW_SIGNER_FIRSTNAME%", "");
    placeholders.put("%WORKLOW_SIGNER_LASTNAME%", "");
    placeholders.put("%WORKFLOW_SIGNER_DELEGATED_NAME%", "");
    placeholders.put("%WORKFLOW_STARTER_FIRSTNAME%", "");
    placeholders.put("%WORKFLOW_STARTER_LASTNAME%", "");
    placeholders.put("%WORKFLOW_STARTER_SECSIGNID%", "");
    placeholders.put("%WORKFLOW_START_DATE%", "");
    placeholders.put("%WORKFLOW_CREATE_DATE%", "");
    placeholders.put("%WORKFLOW_REJECTION_DATE%", "");
    placeholders.put("%WORKFLOW_EMAIL_REASON%", "");
    placeholders.put("%WORKFLOW_SIGNER_NAME_FOR_REASON%", "");
    
    placeholders.put("%SIGNATURE_PORTAL_DASHBOARD_URL%", "");
    placeholders.put("%SIGNATURE_PORTAL_SIGNATURE_URL%", "");
    // To add a token, add a put here; the key must include both percent signs, like the others.
    placeholders.put("%SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL%",
        "");
  }
  
  /**
   * Wraps the map in a new read-only view on each call, so callers cannot add or remove tokens;
   * iteration order follows the HashMap, not the order of the puts.
   */
  public static Map<String, String> getPlaceholders() {
    return Collections.unmodifiableMap(placeholders);
  }

  public EMailPlaceholderHandler(RequestContext rc, DaoSettings daoSettings) {
    super(rc, daoSettings);
  }
  
  /**
   * Supplies a fresh EMailValPattern for each call.
   */
  @Override
  protected EMailValPattern create() {
    return new EMailValPattern();
  }

}
