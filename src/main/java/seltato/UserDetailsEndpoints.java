/*
 * Holds a fixed list of permission names, one for each section of a user's details, written as
 * fully qualified REST method names. The class cannot be instantiated, so callers reach the list
 * only through its static field.
 */
package seltato;

/** The permissions that each let a user read one part of the details of a SecSign ID. */
public final class UserDetailsEndpoints {

  /**
   * All 27 entries share the same class prefix and differ only in their getUserDetails suffix.
   * They are kept in ASCII order, where uppercase sorts before lowercase, so ExtPersonID comes
   * before ExtPersonalData. A new section's name fits into that order.
   */
  public static final String[] ENDPOINTS = {
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
  };

  /**
   * Private, so the class serves only as a holder for the constant list.
   */
  private UserDetailsEndpoints() {
  }
}
