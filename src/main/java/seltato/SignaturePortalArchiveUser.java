/*
 * Archive permission item limited to creating portfolio archives, gated by the archive base check.
 */
package seltato;

public class SignaturePortalArchiveUser extends SignaturePortalArchiveBase {

  public SignaturePortalArchiveUser() {
    super("SignaturePortal Archive User", "50012610", "50012611",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive");
  }

}
