/*
 * Permission item for administering automatic signature positions (create, read, list, update,
 * delete), plus reading the portal workflow configuration.
 */
package seltato;

public class SignaturePortalAutoSigPosAdmin extends SignaturePortalSignatureBase {

  public SignaturePortalAutoSigPosAdmin() {
    super("SignaturePortal Automatic Signature Position Admin", "80003201", "80003202",
          "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
          "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
          "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
          "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    // Replaces the base check entirely: only the automatic signature position flag counts, so this
    // item can be available even when the signature portal flag is off.
    return requestContext_.getLicense().isAutoSigPosEnabled();
  }

}
