/*
 * Signature type granting the signature verification method; it inherits the base check on the
 * signature portal flag.
 */
package seltato;

public class SignaturePortalSignatureVerification extends SignaturePortalSignatureBase {

  public SignaturePortalSignatureVerification() {
    super("SignaturePortal Signature Verification", "50012711", "50012712",
          "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
  }

}
