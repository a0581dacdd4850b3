/*
 * Signature type for remote qualified signatures, gated more tightly than the local types.
 */
package seltato;

public class SignaturePortalRemoteQualifiedSignature extends SignaturePortalSignatureBase {

  public SignaturePortalRemoteQualifiedSignature() {
    super("SignaturePortal Remote Qualified Signature", "50012583", "50012584",
          "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    // Both flags must hold: the signature portal flag from the base and the remote signature flag.
    return super.isAvailable(requestContext_) && requestContext_.getLicense().isRemoteSignatureEnabled();
  }
}
