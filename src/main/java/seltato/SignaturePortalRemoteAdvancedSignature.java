/*
 * Signature type for remote advanced signatures, gated more tightly than the local types.
 */
package seltato;

public class SignaturePortalRemoteAdvancedSignature extends SignaturePortalSignatureBase {

  public SignaturePortalRemoteAdvancedSignature() {
    super("SignaturePortal Remote Advanced Signature", "50012599", "50012600",
          "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    // Both flags must hold: the signature portal flag from the base and the remote signature flag.
    return super.isAvailable(requestContext_) && requestContext_.getLicense().isRemoteSignatureEnabled();
  }
}
