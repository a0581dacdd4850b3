/*
 * Archive permission item granting only the portfolio archive view method, gated by the archive
 * base check.
 */
package seltato;

public class SignaturePortalArchiveViewer extends SignaturePortalArchiveBase {

  public SignaturePortalArchiveViewer() {
    super("SignaturePortal Archive Viewer", "50012614", "50012615",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive");
  }

}
