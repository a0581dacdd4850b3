/*
 * Signature type for remote digital seal signatures, gated more tightly than the local types.
 */
package seltato;

public class SignaturePortalRemoteDigitalSealSignature extends SignaturePortalSignatureBase {

  public SignaturePortalRemoteDigitalSealSignature() {
    super("SignaturePortal Remote Digital Seal Signature", "50012597", "50012598",
          "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    // Both flags must hold: the signature portal flag from the base and the remote signature flag.
    return super.isAvailable(requestContext_) && requestContext_.getLicense().isRemoteSignatureEnabled();
  }
}
