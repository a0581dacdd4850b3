/*
 * Defines the registration authority's soft-key management permission item. Its constructor passes
 * a display name, two numeric codes and a fixed list of names. The names cover soft sign unit
 * creation, details, export, update, deletion and reports; user detail, history and statistics
 * reads; person, contact and external data updates; and the soft key update and delete calls.
 * Access depends only on the session's soft-key admin flag.
 */
package seltato;

public class SoftKeyAdminPermission extends AbstractPermissionItem {
  public SoftKeyAdminPermission() {
    // Blank lines only group the entries; the argument list itself stays flat. The entry ending in
    // -with-low-CSR-limits is a separate string from the plain createCertificateAndSoftSignUnit
    // entry, so both are listed.
    super("Registration Authority Manage Soft Keys",
      "10000275",
      "10000276",
      "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
      "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
      "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
      "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
      "welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
      "welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
      "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
      "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
      "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
      "welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",

      "welroren.secsignid.rest.v1.User.getUserListOfRegistAuth",
      "welroren.secsignid.rest.v1.User.getUserDetails",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
      "welroren.secsignid.rest.v1.SecSignId.getHistory",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",

      "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
      "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",

      "welroren.secsignid.rest.v1.User.updateUserPersonData",
      "welroren.secsignid.rest.v1.User.updateExtPersonData",
      "welroren.secsignid.rest.v1.SecSignId.updateExtData",
      "welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",
      "welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",
      "welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",

      "welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
      "welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");
  }

  @Override
  protected boolean checkAccess(RequestContext context) {
    // Unlike SamlAdminPermission, which always refuses, this method reads the flag from the
    // request context's settings on every call.
    final SessionSettings session = context.getSettings();
    return session.isSoftKeyAdmin();
  }
}
