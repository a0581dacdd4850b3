/*
 * Signature type for remote simple signatures, gated more tightly than the local types.
 */
package seltato;

public class SignaturePortalRemoteSimpleSignature extends SignaturePortalSignatureBase {

  public SignaturePortalRemoteSimpleSignature() {
    super("SignaturePortal Remote Simple Signature", "50012595", "50012596",
          "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    // Both flags must hold: the signature portal flag from the base and the remote signature flag.
    return super.isAvailable(requestContext_) && requestContext_.getLicense().isRemoteSignatureEnabled();
  }
}
