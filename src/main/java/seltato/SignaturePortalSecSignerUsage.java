/*
 * Signature type granting the SecSigner signature method.
 */
package seltato;

public class SignaturePortalSecSignerUsage extends SignaturePortalSignatureBase {

  public SignaturePortalSecSignerUsage() {
    super("SignaturePortal SecSigner Usage", "70004239", "70004240",
          "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    // Needs the signature portal flag from the base and also the SecSigner flag.
    return super.isAvailable(requestContext_) && requestContext_.getLicense().isSecSignerEnabled();
  }
}
