/*
 * Archive permission item granting four archive portfolio methods: create, get, update processed
 * status and make available. Availability comes from the archive base check.
 */
package seltato;

public class SignaturePortalArchiveMaintainer extends SignaturePortalArchiveBase {

  public SignaturePortalArchiveMaintainer() {
    super("SignaturePortal Archive Maintainer", "50012612", "50012613",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable");
  }

}
