/*
 * Defines the registration authority's smartcard management permission item. The constructor
 * passes a display name, two numeric codes and a fixed list of names from the rest.v1 and rest.v2
 * packages. These cover user details, certificate and smartcard profiles, soft sign units, trust
 * centers and the smartcard lifecycle from registration to retirement and reports. Access is
 * granted only when the session settings mark the user as smartcard admin.
 */
package seltato;

public class SmartcardAdminPermission extends AbstractPermissionItem {
  public SmartcardAdminPermission() {
    // Several entries, such as getCertProfileListForUser, createCertificateAndSoftSignUnit and
    // getSoftSignUnitList, also appear in SoftKeyAdminPermission, and each item lists them
    // separately.
    super("Registration Authority Manage Smartcards",
      "10000248",
      "10000249",
      "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
      "welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
      "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
      "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser",
      "welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard",
      "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
      "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
      "welroren.secsignid.rest.v2.Smartcard.getSmartcardList",
      "welroren.secsignid.rest.v2.Smartcard.getCompleteSmartcardList",
      "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
      "welroren.secsignid.rest.v2.Smartcard.registerSmartcard",
      "welroren.secsignid.rest.v2.Smartcard.disableSmartcard",
      "welroren.secsignid.rest.v2.Smartcard.retireSmartcard",
      "welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard",
      "welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
      "welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport",
      "welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
      "welroren.secsignid.rest.v2.Smartcard.updateAnySmartcard");
  }

  @Override
  protected boolean checkAccess(RequestContext context) {
    // The name list is set once in the constructor; this flag is the only part that is read per
    // request.
    final SessionSettings session = context.getSettings();
    return session.isSmartcardAdmin();
  }
}
