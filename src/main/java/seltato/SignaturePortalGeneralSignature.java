/*
 * Signature type granting the general signature method; it inherits the base check on the
 * signature portal flag.
 */
package seltato;

public class SignaturePortalGeneralSignature extends SignaturePortalSignatureBase {

  public SignaturePortalGeneralSignature() {
    super("SignaturePortal Signature General Signature", "70004243", "70004244",
          "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature");
  }

}
